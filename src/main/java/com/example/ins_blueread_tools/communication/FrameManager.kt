package com.example.ins_blueread_tools.communication

import android.renderscript.Byte2
import android.util.Log
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Vector

/**
 * Provides functions to manipulate frames (create, clean...)
 */
class FrameManager {

    /**
     * Convert a String to a ByteArray. Throws a NumberFormatException if
     * the parameter is not valid hex.
     * @param s - String parameter
     * @return - Conversion result
     */
    fun hex_to_byte_ws_2(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        for (index in 0 until len / 2) {
            val hex_string = s.substring(index * 2, index * 2 + 2)
            // An odd trailing character is dropped by len / 2. A pair holding a space, such as "
            // A", is accepted after trim.
            val conversion = hex_string.trim { it <= ' ' }.toInt(16)
            data[index] = conversion.toByte()
        }
        return data
    }

    // Removes all whitespace, then converts each pair of hex digits to a byte.
    fun HexStr2byte(s: String): ByteArray {
        // Whitespace is removed first, so "0A 1B" and "0A1B" both give [0x0A, 0x1B].
        val justHexChars = s.replace("\\s+".toRegex(), "")
        val len = justHexChars.length
        val data = ByteArray(len / 2)
        for (index in 0 until len / 2) {
            val hex_string = justHexChars.substring(index * 2, index * 2 + 2)
            val conversion = hex_string.trim { it <= ' ' }.toInt(16)
            data[index] = conversion.toByte()
        }
        return data
    }

    /**
     * Convert a String to a byte element. Throws a NumberFormatException if
     * the parameter is not valid hex.
     * @param s - String parameter
     * @return - Conversion result
     */
    fun hexToByte(s: String): Byte {
        // Values from 0x80 to 0xFF wrap to negative bytes. Anything above 0xFF is truncated to its
        // low 8 bits.
        val conversion = s.trim { it <= ' ' }.toInt(16)
        return conversion.toByte()
    }

    /**
     * Convert a integer byte element to string, padded with a leading zero below 16.
     * @param hex - byte number
     * @return - Conversion result
     */
    fun int_to_hex_string(hex: Int): String {
        var result = Integer.toHexString(hex).uppercase(Locale.getDefault())
        // A negative hex passes this test and gets a "0" before its 8-digit two's-complement form.
        if (hex < 16) {
            result = "0" + Integer.toHexString(hex).uppercase(Locale.getDefault())
        }
        return result
    }

    /**
     * Convert byte array to String.
     * @param bytes - byte[] array
     * @return - Array converted to String
     */
    fun byteArrayToHexString(bytes: ByteArray): String {
        var toReturn = ""
        for (b in bytes) {
            // Negative bytes skip the padding, but they are masked to 0x80..0xFF, which is always
            // 2 digits anyway. The output is lowercase, unlike byteToHexString.
            if (b < 16 && b >= 0) toReturn += "0" + (0xFF and b.toInt()).toString(16)
            else toReturn += (0xFF and b.toInt()).toString(16)
        }
        return toReturn
    }

    /**
     * Convert a byte to String.
     * @param value
     * @return uppercase String
     */
    fun byteToHexString(value: Byte): String {
        var toReturn = ""
        if (value < 16 && value >= 0) toReturn += "0" + (0xFF and value.toInt()).toString(16)
        else toReturn += (0xFF and value.toInt()).toString(16)
        toReturn = toReturn.uppercase(Locale.getDefault())
        return toReturn
    }

    /**
     * Get the value in int of the sent object.
     * @param value - Objet à convertir.
     * @return - Valeur non signée en entier.
     */
    fun byteToInteger(value: Byte): Int {
        return 0xFF and value.toInt()
    }

    /**
     * Get the value in int of the sent object (little endian, 2 bytes).
     * @param value - Objet à convertir.
     * @return - Valeur non signée en entier.
     */
    fun bytesToInteger(value: ByteArray): Int {
        var toReturn = 0x00
        // Only value[0] (low) and value[1] (high) are read. For example, [0x34, 0x12] gives
        // 0x1234. Fewer than 2 bytes throws.
        toReturn += 0x0000FF and value[1].toInt() shl 8
        toReturn += 0x0000FF and value[0].toInt()
        return toReturn
    }

    fun bytesToInteger2(value: ByteArray): Int {
        var toReturn = 0x00
        // Big-endian over all bytes. Beyond 4 bytes the earliest bytes are shifted out of the Int,
        // and 4 bytes with a high first byte give a negative value.
        for (b in value) {
            toReturn = toReturn shl 8
            toReturn += 0xFF and b.toInt()
        }
        return toReturn
    }

    fun bytesToShort(value: ByteArray): Short {
        var toReturn: Short = 0
        for (b in value) {
            // Big-endian, truncated to 16 bits after each step, so only the last two bytes
            // survive. [0x80, 0x00] gives -32768.
            toReturn = (toReturn.toInt() shl 8).toShort()
            toReturn = (toReturn + (0xFF and b.toInt())).toShort()
        }
        return toReturn
    }

    /**
     * Convert the two high bytes of an integer to a Byte2.
     * @param value - Integer convert.
     * @return Byte2 of the two high bytes of the integer.
     */
    fun integerToByte2(value: Int): Byte2 {
        // Only bits 31..16 are kept. For example, 0x12345678 gives Byte2(0x12, 0x34).
        return Byte2((value shr 24).toByte(), (value shr 16).toByte())
    }

    /**
     * Add the length to a content.
     * @param content - Array to modify.
     * @return - Modified output table with the length first.
     */
    fun CompleteContent(content: ByteArray): ByteArray {
        // Create new array
        val completeContent = ByteArray(content.size + 1)
        // Add the lenght
        completeContent[0] = (content.size + 1).toByte()
        // Add the old array
        content.copyInto(completeContent, 1)
        return completeContent
    }

    /**
     * Clean, from a complete frame, the frame: header, id, crc...
     * @param brutFrame - Complete frame.
     * @return - Cleared frame with only essential information.
     */
    fun cleanFrame(brutFrame: ByteArray): ByteArray? {
        return try {
            // Drop the first 7 bytes and the last byte
            brutFrame.copyOfRange(7, brutFrame.size - 1)
        } catch (e: IllegalArgumentException) {
            displayFrame(brutFrame)
            null
        }
    }

    /**
     * Delete the dynamic header of a frame.
     * @param brutFrame - Complete frame.
     * @return Return brutFrame without dynamic header.
     */
    fun cutDynamicHeader(brutFrame: ByteArray): ByteArray {
        // A frame shorter than 19 bytes throws IndexOutOfBoundsException, which is not caught
        // here.
        return brutFrame.copyOfRange(19, brutFrame.size)
    }

    /**
     * Clear brutFrame header and turn to a readable String.
     * @param brutFrame - Frame to clear.
     * @return String of the frame.
     */
    fun cutFrameAndDisplay(brutFrame: String): String {
        // If frame is too short to hold the 3 versions, return it.
        if (brutFrame.toByteArray().size < 52) {
            return brutFrame
        }

        // Take only the 3 versions.
        val headerField = brutFrame.substring(14, 20)
        val afirmwareNum = brutFrame.substring(20, 24)
        val afirmwareVer = brutFrame.substring(24, 32)
        val rfirmwareNum = brutFrame.substring(32, 36)
        val rfirmwareVer = brutFrame.substring(36, 44)
        val bootloaderVer = brutFrame.substring(44, 52)

        return headerField + afirmwareNum + afirmwareVer + rfirmwareNum + rfirmwareVer + bootloaderVer
    }

    /**
     * Allow to check if the CRC of a received frame is correct.
     * A frame have to have 8 bytes minimum.
     * Return true if frame is ok and false if not
     * @param fullMessage - Frame received.
     * @return - Verification result.
     */
    fun isCRCValid(fullMessage: ByteArray): Boolean {
        // A frame under 8 bytes is rejected here, before copyOfRange could fail. The catch below
        // covers any other range error.
        if (fullMessage.size < 8) return false

        try {
            // Drop the first 6 bytes and the last byte
            val lenghtAndPayload = fullMessage.copyOfRange(6, fullMessage.size - 1)

            // Create CRC
            val checkCRC = transformCRC(lenghtAndPayload)

            // Bytes 2 and 3 of the frame carry the CRC, high byte first, matching the big-endian
            // order that transformCRC returns. It is computed over everything after the 6-byte
            // header except the final byte.
            return checkCRC[0] == fullMessage[2] && checkCRC[1] == fullMessage[3]

        } catch (e: IllegalArgumentException) {
            return false
        }
    }

    /**
     * Calc the array CRC and return it.
     * @param content - Array to change in CRC value.
     * @return Return the value of CRC, 2 bytes
     */
    fun transformCRC(content: ByteArray): ByteArray {
        val polynomial = 0x1021
        var crc = 0

        for (byte in content) {
            for (i in 0..7) {
                // Bits are fed most significant first. Kotlin's shr binds tighter than and, so
                // this reads as (byte >> (7 - i)) & 1. Sign extension of negative bytes never
                // reaches bit 0 here.
                val bit = byte.toInt() shr 7 - i and 1 == 1
                val c15 = crc shr 15 and 1 == 1
                crc = crc shl 1
                // This is CRC-16 with polynomial 0x1021 and initial value 0, with no final XOR.
                // Bits above 16 pile up in crc until the mask below.
                if (c15 xor bit) crc = crc xor polynomial
            }
        }

        crc = crc and 0xffff
        // putInt writes the 32-bit value big-endian, so bytes 2..3 are the high then low byte of
        // the 16-bit CRC. For example, 0x1234 gives [0x12, 0x34].
        return ByteBuffer.allocate(4).putInt(crc).array().copyOfRange(2, 4)
    }

    /**
     * Allow to display a frame with the TAG debug.
     * If the frame is null, the program will skip
     * null pointer exceptions.
     * @param toDisplayFrame - Frame to display
     */
    fun displayFrame(toDisplayFrame: ByteArray?) {
        var out = "";
        out += "FRAME = {"
        // A null frame goes to standard output and is never logged through Log.
        if (toDisplayFrame == null) {
            out += " IS NULL } "
            println(out)
            return
        }

        for (i in toDisplayFrame) {
            out += byteArrayToHexString(byteArrayOf(i)).uppercase(Locale.getDefault()) + " "
        }

        out += "} "
        Log.i("#### KHN DEBUG ####", out)
    }

    /**
     * Display the Rx frame in the debug log.
     * @param toDisplayFrame - Frame to display.
     */
    fun displayRxFrame(toDisplayFrame: ByteArray?) {
        var out = ""
        out += "RX FRAME = {"
        if (toDisplayFrame == null) {
            out += " IS NULL } "
            println(out)
            return
        }

        for (i in toDisplayFrame) {
            out += byteArrayToHexString(byteArrayOf(i)).uppercase(Locale.getDefault()) + " "
        }

        out += "} "
        Log.i("#### KHN DEBUG ####", out)
    }

    /**
     * Display the Tx frame in the debug log.
     * @param toDisplayFrame - Frame to display.
     */
    fun displayTxFrame(toDisplayFrame: ByteArray?) {
        var out = ""
        out += "TX FRAME = {"
        if (toDisplayFrame == null) {
            out += " IS NULL } "
            println(out)
            return
        }

        for (i in toDisplayFrame) {
            out += byteArrayToHexString(byteArrayOf(i)).uppercase(Locale.getDefault()) + " "
        }

        out += "} "
        Log.i("#### KHN DEBUG ####", out)
    }

    /**
     * Convert the InSDate in date format.
     * @param InSTime - frame to convert.
     * @return Return a string of value.
     */
    fun InSDateToString(InSTime: ByteArray): String {
        // Convertit InsTime en format string.
        val date = Date((1262304000 + bytesToInteger2(InSTime)) * 1000L)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return sdf.format(date)
    }

    /**
     * Creates an empty byte array sized for the given hex frame string.
     * @param frame - frame to size the array from.
     * @return Return a zero-filled byte array of half the frame length.
     */
    fun stringFrameToByteArray(frame: String): ByteArray {
        // Only the size is derived from the frame. The content is never parsed and the array stays
        // zero-filled.
        return ByteArray(frame.length / 2)
    }

    /**
     * Converts a vector in an array.
     * @param vector - Vector to be converted.
     * @return Return arraay containing vector information.
     */
    fun convertVectorToArray(vector: Vector<Byte>): ByteArray {
        val array = ByteArray(vector.size)
        val size = vector.size
        for (i in 0 until size) {
            // Vector's get unboxes each element. A null element would throw a
            // NullPointerException.
            array[i] = vector[i]
        }
        return array
    }
}
