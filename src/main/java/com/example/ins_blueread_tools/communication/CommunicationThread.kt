/*
 * Reads Helper's shared input stream byte by byte, builds frames whose size comes from their
 * seventh byte, and keeps only those that pass FrameManager's CRC check. Frames whose eighth byte
 * is 6 to 9 are dropped; every other frame is posted to EventBus as a ReceivedAnswer hex string,
 * and then an ACK frame goes back. Outgoing data goes through sendMessage for CRLF-ended text or
 * through sendFrame, which wraps content in a header, CRC, session number and end byte. All reads
 * and writes use Helper's streams; the thread's own stream fields are used only by closing, which
 * also stops run().
 */
package com.example.ins_blueread_tools.communication

import android.util.Log

import com.example.ins_blueread_tools.events.ReceivedAnswer
import com.example.ins_blueread_tools.help.Helper

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Vector

import org.greenrobot.eventbus.EventBus

class CommunicationThread : Thread() {
    /**
     * Filled by setMyStreams; closing is the only code here that uses these two fields.
     */
    var myInputStream: InputStream? = null
    var myOutputStream: OutputStream? = null
    /**
     * Volatile because closing is called from another thread while run() keeps checking this flag.
     */
    @Volatile private var isRunning = true
    /**
     * Supplies the CRC check, the Vector-to-array conversion, CompleteContent and transformCRC for
     * the frame logic below.
     */
    var frameManager = FrameManager()

    override fun run() {
        var bytesReceived = Vector<Byte>()
        // Kept across frames, but it is reset when the seventh byte arrives and before the size
        // check, so an old value never ends a new frame early.
        var framelength: Byte = 0
        Log.e("DEBUG THREAD", "" + isRunning)
        while (isRunning) {

            // Attendre data
            try {
                // Polls every 250 ms while no data is waiting; each pause clears the buffer, so
                // any partial frame still buffered when the stream runs dry is thrown away.
                while (Helper.helperInputStream!!.available() <= 0 && isRunning) {
                    Thread.sleep(250) // On wait un peu
                    bytesReceived.clear() // On s'assure d'etre remit à 0
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }


            // On lis les message arrivant
            try {
                // Reads only what available() reports, one byte per pass, so a frame can be built
                // over several outer iterations.
                while (Helper.helperInputStream!!.available() > 0 && isRunning) {
                    Log.d("DEBUG", "DATA AVAILABLE")
                    bytesReceived.add(Helper.helperInputStream!!.read().toByte())

                    // Byte 6 holds the frame length
                    if (bytesReceived.size == 7) {
                        // Byte 6 gives the number of bytes that follow the 7-byte prefix.
                        framelength = bytesReceived.elementAt(6)
                    }

                    // Expected total is 7 + the length byte read as unsigned, e.g. length 0x05
                    // gives 12 bytes and 0xFA gives 257.
                    if (bytesReceived.size == 7 + (framelength.toInt() and 0xFF)) {

                        // The CRC is checked over the whole frame; on failure the buffer is
                        // emptied and the next byte read starts a new frame.
                        if(!(frameManager.isCRCValid(frameManager.convertVectorToArray(bytesReceived)))) {
                            Log.i("#### KHN DEBUG ####","CRC INVALID")
                            bytesReceived.clear()
                            continue

                        }


                        // Element 7 is the first byte after the 7-byte prefix; when it is 6, 7, 8
                        // or 9 the frame is dropped without an event and without an ACK.
                        if (bytesReceived.elementAt(7) == 6.toByte() ||
                            bytesReceived.elementAt(7) == 7.toByte() ||
                            bytesReceived.elementAt(7) == 8.toByte() ||
                            bytesReceived.elementAt(7) == 9.toByte()) {

                            bytesReceived.clear()
                            continue
                        }
                        Log.d("DEBUG", "DATA OK")
                        // Copied into an array before the clear below empties the Vector.
                        val cleanFrame = frameManager.convertVectorToArray(bytesReceived)
                        bytesReceived.clear()
                        Log.d("DEBUG 010101", cleanFrame.toHexString())

                        // Subscribers get the whole frame, prefix and CRC included, as lowercase
                        // hex.
                        EventBus.getDefault().post(ReceivedAnswer(cleanFrame.toHexString()))

                        // The ACK goes out only after the event is posted, and its boolean result
                        // is ignored.
                        sendACK()
                    }
                }
            } catch (ioe: IOException) {
                // Either exception ends only the current read pass; the outer loop goes back to
                // waiting while isRunning is still true.
                Log.i("#### KHN DEBUG ####", "IOException in Run() Thread - CommunicationThread")
            } catch (e: Exception) {
                Log.i("#### KHN DEBUG ####", "Exception in Run() Thread - CommunicationThread")
            }
        }
    }
    fun ByteArray.toHexString(): String {
        return joinToString("") { "%02x".format(it) }
    }
    fun setMyStreams() {
        try {
            Log.i(
                "DEBUG",
                "setMyStreams : " + Helper.helperInputStream + ", " + Helper.helperOutputStream
            )
            myOutputStream = Helper.helperOutputStream
            myInputStream = Helper.helperInputStream
            Log.i(
                "DEBUG",
                "setMyStreams Done : $myInputStream, $myOutputStream"
            )
        } catch (e: IOException) {
            Log.e("DEBUG", e.toString())
        }
    }



    /** Utilisation pour l'envoie de Request ou d'ACK (fin de comm par le client)  */
    fun sendMessage(message: String): Boolean {
        // Appends CRLF and encodes the text as UTF-8; a failed write returns false rather than
        // throwing.
        val message = message + "\r\n" // peut etre \n tout seul à tester
        val byteMessage = message.toByteArray()
        try {
            Helper.helperOutputStream!!.write(byteMessage)
        } catch (e: IOException) {
            return false
        }
        return true
    }

    /**
     * Sends FF 01, then the CRC of frameContent alone, then session bytes 00 01, the content, and
     * a final 04. For 4 bytes of content and an n-byte CRC, 9 + n bytes are written.
     */
    fun sendFrame(frameContent:ByteArray):Boolean{

        val header = byteArrayOf(0xFF.toByte(), 0x01.toByte())
        val crc = frameManager.transformCRC(frameContent)
        val sessionNumber = byteArrayOf(0x00.toByte(),0x01.toByte())
        val endOfTransmission = byteArrayOf(0x04.toByte())

        // Each arraycopy offset is the summed size of the parts before it, so the parts sit end to
        // end with no gaps.
        val byteMessage = ByteArray(header.size + crc.size + sessionNumber.size + frameContent.size + endOfTransmission.size)

        System.arraycopy(header, 0, byteMessage, 0, header.size)
        System.arraycopy(crc, 0, byteMessage, header.size, crc.size)
        System.arraycopy(sessionNumber, 0, byteMessage, header.size + crc.size, sessionNumber.size)
        System.arraycopy(frameContent, 0, byteMessage, header.size + crc.size + sessionNumber.size, frameContent.size)
        System.arraycopy(endOfTransmission, 0, byteMessage, header.size + crc.size + sessionNumber.size + frameContent.size, endOfTransmission.size)

        try {
            Log.e("DEBUG", Helper.helperOutputStream.toString())

            Log.d("DEBUG", "HERE")
            Helper.helperOutputStream!!.write(byteMessage)
            Log.d("DEBUG", "THERE")
        } catch (e: IOException) {
            return false
        } catch (e: Exception){
            Log.i("#### KHN DEBUG ####","ERROR IN SENDFRAME")
            return false
        }
        return true
    }

    /**
     * The single byte 0x06 is first extended by CompleteContent and then wrapped by sendFrame like
     * any other content.
     */
    fun sendACK(): Boolean {
        val ack = byteArrayOf(0x06)
        val content = frameManager.CompleteContent(ack);

        return sendFrame(content)

    }

    fun closing() {
        try {
            Log.d("DEBUG", "closing")
            // The streams are closed only when both references were set by setMyStreams.
            if (myOutputStream != null && myInputStream != null) {
                myOutputStream!!.close()
                myInputStream!!.close()
            }
            // Clearing isRunning lets run() leave both wait loops at their next check; the interrupt
            // cuts short a sleep in progress.
            isRunning = false
            interrupt()
        } catch (io: IOException) {
            println(io)
        }
    }
}
