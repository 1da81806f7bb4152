/*
 * Holds app-wide state and helpers in one companion object: shared contexts, connection streams
 * and flags, the device mode tables, the permission and Bluetooth/location prompt flow, and the
 * hex, length-prefix and checksum helpers for outgoing bytes. contextGlobal must be assigned, as
 * an Activity, before askPerm or initBluetooth runs. askPerm checks the permission set for the
 * running SDK and either requests it or goes straight on to initBluetooth, which prompts when
 * Bluetooth or location is off. A payload can be parsed with HexStr2byte, prefixed by
 * CompleteContent and checksummed by transformCRC, though nothing here enforces that order.
 */
package com.example.ins_blueread_tools.help

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.adapter.ComInfos
import com.example.ins_blueread_tools.adapter.ModeInfos
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Helper has no instance members, so everything is reached through the companion as if static.
 */
class Helper {
    companion object {
        var isConnected = false
        /**
         * Read by askPerm, hasPermissions and initBluetooth; reading it before assignment throws
         * UninitializedPropertyAccessException, and the casts to Activity there throw if it holds
         * another kind of Context.
         */
        lateinit var contextGlobal: Context
        lateinit var contextAction: Context
        var isActionEnable = false
        var fromModeCom = false
        var enabledBLU = false
        var enabledGPS = false

        /* ---------- Connection ---------- */
        var helperInputStream: InputStream? = null
        /**
         * Both streams stay null until a connection assigns them, so users must handle null.
         */
        var helperOutputStream: OutputStream? = null
        /* ---------- Communication ---------- */

        var addBlackList = false
        /**
         * Each name here has exactly two entries in mode_com, keyed "name:StandBy" and
         * "name:Operation", in the same order.
         */
        val com_name = listOf(
            ModeInfos("REPORT-IO"),
            ModeInfos("TRK-Tracer"),
            ModeInfos("Switch"),
            ModeInfos("TOF"),
            ModeInfos("PadLock II"),
            ModeInfos("Tracer GPS"),
        )
        val mode_com = listOf(
            ComInfos("REPORT-IO:StandBy", "0A", "01", "35", "13EC"),
            ComInfos("REPORT-IO:Operation", "0A", "01", "35", "0C1C"),
            ComInfos("TRK-Tracer:StandBy", "01", "01", "35", "2774"),
            ComInfos("TRK-Tracer:Operation", "01", "01", "18", "0640"),
            ComInfos("Switch:StandBy", "01", "01", "35", "13EC"),
            ComInfos("Switch:Operation", "0A", "01", "05", "0C1C"),
            ComInfos("TOF:StandBy", "01", "03", "35", "13EC"),
            ComInfos("TOF:Operation", "0A", "01", "05", "13EC"),
            ComInfos("PadLock II:StandBy", "0A", "01", "35", "13EC"),
            ComInfos("PadLock II:Operation", "0A", "01", "35", "0C1C"),
            ComInfos("Tracer GPS:StandBy", "01", "01", "35", "2774"),
            ComInfos("Tracer GPS:Operation", "01", "01", "00", "0C1C")
        )

        /* -------- Permission -------- */
        @SuppressLint("InlinedApi")
        fun askPerm() {
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT only exist from Android 12 (S), so they are
            // requested only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = arrayOf(
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN,
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.CAMERA,
                )
            } else {
                permissions = arrayOf(
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.CAMERA,
                )
            }

            // The request's outcome is delivered to the activity's permission callback with
            // PERM_REQUEST; initBluetooth runs here only when everything is already granted.
            if (!hasPermissions(permissions)) {
                Log.i("PERMISSIONS","NOT GRANTED")
                ActivityCompat.requestPermissions(
                    contextGlobal as Activity,
                    permissions,
                    PERM_REQUEST
                )
            } else {
                initBluetooth()
            }
        }

        var permissions = arrayOf<String>();
        /**
         * Stops at the first permission that is not granted; an empty array returns true.
         */
        fun hasPermissions(permissions: Array<String>): Boolean {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        contextGlobal,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }

        fun isLocationEnabled(context: Context): Boolean {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Either the GPS or the network provider counts as location being on.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        fun isBluetoothEnabled(): Boolean {
            // A device without a Bluetooth adapter reports false instead of throwing.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            return bluetoothAdapter.isEnabled
        }

        /**
         * Request codes that the activity's result callbacks must match.
         */
        val PERM_REQUEST = 1409
        val REQUEST_ENABLE_BLUETOOTH = 1234
        @SuppressLint("MissingPermission")
        fun initBluetooth() {

            // enabledBLU stops a second dialog while one is pending; it is reset only when the
            // permission is missing, so after the enable request starts, or if the dialog is
            // dismissed without OK, later calls skip this prompt.
            if (!isBluetoothEnabled() && !enabledBLU) {
                enabledBLU = true;
                val builder = AlertDialog.Builder(contextGlobal)
                builder.setTitle(contextGlobal.getString(R.string.plz_bluetooth))
                builder.setMessage(contextGlobal.getString(R.string.need_bluetooth))
                builder.setPositiveButton(contextGlobal.getString(R.string.ok)) { dialog, which ->
                    val enableBluetoothIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Check if the Bluetooth permission is already granted
                    if (ActivityCompat.checkSelfPermission(
                            contextGlobal,
                            android.Manifest.permission.BLUETOOTH
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Without the permission the enable intent is not started; the user is
                        // asked for it instead and the flag is cleared so a later call can prompt
                        // again.
                        ActivityCompat.requestPermissions(
                            contextGlobal as Activity,
                            arrayOf(android.Manifest.permission.BLUETOOTH),
                            PERM_REQUEST
                        )
                        enabledBLU = false;
                        return@setPositiveButton
                    }
                    // Start the activity to enable Bluetooth
                    ActivityCompat.startActivityForResult(
                        contextGlobal as Activity,
                        enableBluetoothIntent,
                        REQUEST_ENABLE_BLUETOOTH,
                        null
                    )
                }
                builder.show()
            }

            // Checked independently of Bluetooth, so both dialogs can be shown by one call.
            if (!isLocationEnabled(contextGlobal) && !enabledGPS) {
                enabledGPS = true;
                val builder = AlertDialog.Builder(contextGlobal)
                builder.setTitle(contextGlobal.getString(R.string.plz_gps))
                builder.setMessage(contextGlobal.getString(R.string.need_gps))
                builder.setPositiveButton(contextGlobal.getString(R.string.ok)) { dialog, which ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    contextGlobal.startActivity(intent)
                    // Cleared after opening settings, so a later call prompts again if location is
                    // still off.
                    enabledGPS = false;
                }
                builder.show()
            }
        }

        var device_filter_list: MutableList<String> = mutableListOf()
        fun getNumberDevice(): Int {
            return device_filter_list.size
        }

        fun hexStringToByteArray(hexString: String): ByteArray {
            val length = hexString.length
            if (length % 2 != 0) {
                throw IllegalArgumentException("Hex string must have an even length")
            }

            val data = ByteArray(length / 2)
            for (i in 0 until length step 2) {
                // Each pair of characters becomes one byte, high digit shifted left by 4: "0A1F"
                // gives [0x0A, 0x1F].
                data[i / 2] = ((Character.digit(hexString[i], 16) shl 4) +
                        Character.digit(hexString[i + 1], 16)).toByte()
            }

            return data
        }

        fun hex_to_byte_ws_2(s: String ): ByteArray {
            val longueur = s.length
            val out = ByteArray(longueur / 2)
            // An odd trailing character is dropped, and each pair is trimmed before parsing, so "1
            // 2A" gives [0x01, 0x2A]; a non-hex pair throws NumberFormatException.
            for (i in 0 until longueur / 2) {
                val s_hache = s.substring(i * 2, i * 2 + 2)
                val convertit = Integer.parseInt(s_hache.trim({ it <= ' ' }), 16)
                out[i] = convertit.toByte()
            }
            return out
        }

        fun HexStr2byte(s: String): ByteArray { // hex string such as "01 0A" => bytes [1, 10]
            // All whitespace is removed before pairing, so "01 0A 3" becomes "010A3" and yields
            // two bytes, the final "3" being dropped.
            val hex = s.replace("\\s+".toRegex(), "")
            val longueur = hex.length
            val out = ByteArray(longueur / 2)

            // on saute les espaces !
            for (i in 0 until longueur / 2) {
                val s_hache = hex.substring(i * 2, i * 2 + 2)
                val convertit = Integer.parseInt(s_hache.trim({ it <= ' ' }), 16)
                out[i] = convertit.toByte()
            }
            return out
        }

        fun CompleteContent(content: ByteArray): ByteArray {
            //prepend the total length (length byte included)
            val size = content.size + 1
            val completeContent = ByteArray(size)
            // The count includes the length byte itself: three content bytes give [4, c0, c1, c2].
            // toByte keeps only the low 8 bits, so 255 content bytes give a length byte of 0.
            completeContent[0] = size.toByte()
            System.arraycopy(content, 0, completeContent, 1, content.size)
            return completeContent
        }

        fun transformCRC(content: ByteArray): ByteArray {
            var crc = 0x0000
            val polynomial = 0x1021

            // Processes bits most significant first with initial value 0 and polynomial 0x1021;
            // bits pushed above 15 never feed back and are removed by the final mask. For [0x01]
            // only the last bit is set, giving crc 0x1021.
            for (b in content) {
                for (i in 0 until 8) {
                    val bit = (b.toInt() shr (7 - i) and 1) == 1
                    val c15 = (crc shr 15 and 1) == 1
                    crc = crc shl 1
                    if (c15 xor bit) {
                        crc = crc xor polynomial
                    }
                }
            }
            crc = crc and 0xffff

            // putInt writes big-endian, so bytes 2..3 are the high then low byte of the 16-bit
            // value: 0x1021 becomes [0x10, 0x21].
            return ByteBuffer.allocate(4).putInt(crc).array().copyOfRange(2, 4)
        }

        /**
         * Keeps only hex digits and caps the field at maxLength characters, counting text that the
         * edit replaces as freed.
         */
        class HexadecimalInputFilter(private val maxLength: Int = 8) : InputFilter {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Si la chaîne source est nulle ou vide, on accepte la saisie telle quelle
                if (source == null || source.isEmpty()) {
                    // InputFilter treats null as accepting the source unchanged, so deletions pass
                    // through.
                    return null // retourner null autorise l'entrée originale
                }

                // Calculer la future longueur du texte après l'ajout
                val currentLength = dest?.length ?: 0
                val sourceLength = end - start
                // Length after the edit: current text plus inserted minus the replaced range
                // dstart..dend.
                val finalLength = currentLength + sourceLength - (dend - dstart)

                // Construire la chaîne résultante en ne conservant que les caractères autorisés
                val newText = StringBuilder()
                // Only as many characters as the field still has room for are kept.
                val room = maxLength - (finalLength - sourceLength)
                // room equals maxLength minus the text that remains outside the replaced range;
                // with maxLength 8, six characters and no selection, pasting "ABCD" keeps "AB".
                for (i in start until end) {
                    val char = source[i]
                    if (isHexadecimalChar(char) && newText.length < room) {
                        newText.append(char)
                    }
                }

                // Renvoyer les caractères retenus, ou une chaîne vide s'il n'y en a aucun
                return if (newText.length > 0) newText.toString() else ""
            }

            // Fonction pour vérifier si un caractère est hexadécimal
            private fun isHexadecimalChar(c: Char): Boolean {
                // Lowercase digits are accepted and kept as typed, not converted to uppercase.
                return c in '0'..'9' || c in 'A'..'F' || c in 'a'..'f'
            }
        }
    }
}
