/*
 * Opens a Bluetooth RFCOMM link to a device picked by MAC address and lets in-process clients,
 * bound through LocalBinder, send and read raw bytes over it. connectToDevice broadcasts
 * "Connecting", tears down any earlier link, then connects on an IO coroutine and broadcasts
 * either "Connected" with the list position or "Failed". On success the socket streams are
 * published to Helper, and sendData, receiveData and closeConnection all go through Helper's
 * copies. sendData writes only once connectToDevice's coroutine has left bluetoothSocket
 * connected.
 */
package com.example.ins_blueread_tools.communication

import android.Manifest
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_blueread_tools.help.Helper

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BluetoothService : Service() {

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and connectToDevice then only
     * logs and sends no further broadcast.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Assigned inside the connect coroutine before connect() is called, and set back to null by
     * closeConnection.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private val binder = LocalBinder()
    /**
     * These two fields only feed Helper; all later I/O uses Helper.helperInputStream and
     * Helper.helperOutputStream.
     */
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    /**
     * Bound to the main looper so the Toasts raised from the IO coroutine are shown on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The three intents are built once and reused on every call; receivers tell them apart by the
     * "state" extra under the action STATE_BLUETOOTH.
     */
    private val connecting: Intent = Intent("STATE_BLUETOOTH").apply { putExtra("state", "Connecting") }
    private val connected: Intent = Intent("STATE_BLUETOOTH").apply { putExtra("state", "Connected") }
    private val failed: Intent = Intent("STATE_BLUETOOTH").apply { putExtra("state", "Failed") }


    inner class LocalBinder : Binder() {
        fun getService() = this@BluetoothService
    }

    /**
     * Returns the same binder on every bind; clients call getService() on it to reach this
     * instance directly.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * The method returns as soon as the coroutine is launched; connect errors are reported by
     * Toast and the "Failed" broadcast, not thrown to the caller. On Android 12 and later a
     * missing BLUETOOTH_CONNECT grant makes it return silently, with no broadcast at all.
     */
    @Throws(IOException::class)
    fun connectToDevice(deviceMac: String, contextGlobal: Context, adapterPosition: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(contextGlobal, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Broadcasts go through Helper.contextGlobal, not the contextGlobal argument.
        LocalBroadcastManager.getInstance(Helper.contextGlobal).sendBroadcast(connecting)
        // Closes the previous socket and Helper's streams before a new socket replaces them.
        closeConnection()

        val device = bluetoothAdapter?.getRemoteDevice(deviceMac)
        if (device == null){
            Log.d("Debug", "DEVICE NULL ? : $device" )
        } else{
            Log.d(TAG, "Tentative de connexion à : ${device.name}")
            // connect() blocks until the link is up or fails, so it runs on Dispatchers.IO and off
            // the caller's thread.
            CoroutineScope(Dispatchers.IO).launch {

                bluetoothSocket = device.createRfcommSocketToServiceRecord(MY_UUID)

                try {
                    bluetoothSocket?.connect() // Tentative de connexion

                    inputStream = bluetoothSocket?.inputStream
                    outputStream = bluetoothSocket?.outputStream

                    // Published here so CommunicationThread and sendData work on the streams of
                    // this socket.
                    Helper.helperOutputStream = outputStream
                    Helper.helperInputStream = inputStream
                    // setMyStreams copies Helper's stream references into the new thread object.
                    val commThread: CommunicationThread = CommunicationThread()
                    commThread.setMyStreams()

                    Log.d(TAG, "Connexion réussie à : ${device.name}")
                    handler.post {
                        Toast.makeText(
                            Helper.contextGlobal,
                            "Connected to : ${device.name}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // This mutates the shared connected intent, so each success overwrites the
                    // "pos" extra of the previous one.
                    connected.putExtra("pos", adapterPosition.toString())
                    LocalBroadcastManager.getInstance(Helper.contextGlobal).sendBroadcast(connected)
                } catch (e: InvocationTargetException) {
                    closeConnection()
                    handler.post {
                        Toast.makeText(Helper.contextGlobal, "Connection failed", Toast.LENGTH_SHORT).show()
                    }
                    LocalBroadcastManager.getInstance(Helper.contextGlobal).sendBroadcast(failed)
                } catch (e: IOException) {
                    closeConnection()
                    handler.post {
                        Toast.makeText(Helper.contextGlobal, "Connection failed", Toast.LENGTH_SHORT).show()
                    }
                    LocalBroadcastManager.getInstance(Helper.contextGlobal).sendBroadcast(failed)
                }
            }
        }
    }

    /**
     * Write errors are caught and logged here, so callers never see the declared IOException from
     * the write.
     */
    @Throws(IOException::class)
    fun sendData(data: ByteArray) {
        try {
            if (bluetoothSocket?.isConnected == true) {
                Helper.helperOutputStream?.let {
                    it.write(data)
                    Log.d("Bluetooth", "Données envoyées : ${data.toHexString()}")
                } ?: Log.e("Bluetooth", "Flux de sortie non disponible")
            } else {
                Log.e("Bluetooth", "Connexion non établie")
            }
        } catch (e: IOException) {
            Log.e("Bluetooth", "Erreur lors de l'envoi des données: ${e.message}")
        }
    }

    /**
     * Formats each byte as two lowercase hex digits, read as unsigned, e.g. bytes 0x0A and 0xFF
     * give "0aff".
     */
    fun ByteArray.toHexString(): String {
        return joinToString("") { "%02x".format(it) }
    }

    @Throws(IOException::class)
    fun receiveData(): String? {
        var receivedData: String? = null
        if (Helper.helperInputStream != null) {
            // A single read of at most 1024 bytes; longer messages arrive over several calls.
            val buffer = ByteArray(1024)
            val bytes: Int
            // read blocks until data arrives; it returns -1 at end of stream, which leaves
            // receivedData null.
            bytes = Helper.helperInputStream!!.read(buffer)
            // The bytes are decoded with the platform default charset; a read of 0 bytes gives an
            // empty string.
            if (bytes >= 0) receivedData = String(buffer, 0, bytes)
            Log.d(TAG, "Données reçues : $receivedData")
        } else {
            Log.e(TAG, "Flux d'entrée non disponible")
        }
        return receivedData
    }

    /**
     * Streams are closed before the socket; an IOException from any close skips the later steps,
     * so bluetoothSocket can stay set.
     */
    fun closeConnection() {
        try {
            Helper.helperInputStream?.close()
            Helper.helperOutputStream?.close()
            bluetoothSocket?.close()
            bluetoothSocket = null
            Log.d(TAG, "Connexion fermée.")
        } catch (e: IOException) {
            Log.e(TAG, "Erreur lors de la fermeture de la connexion", e)
        }
    }

    @Synchronized
    fun isSocketConnected(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "BluetoothService"
        /**
         * Passed to createRfcommSocketToServiceRecord, so the remote device must offer a service
         * record with this UUID.
         */
        private val MY_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") // UUID SPP
    }
}
