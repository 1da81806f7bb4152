/*
 * Runs classic Bluetooth discovery on the device's default adapter and reports each newly seen
 * device through a callback. startClassicScan registers a broadcast receiver for found-device and
 * discovery-finished events, then starts discovery. stopClassicScan cancels discovery if it is
 * running and unregisters that receiver, so calls are expected to pair as start then stop. The
 * discovered-device list and the current receiver are shared between both methods and kept across
 * scans.
 */
package com.example.ins_blueread_tools.help

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat

class BluetoothHelper(private val context: Context) {
    /**
     * Null when the device has no Bluetooth adapter; every later use goes through a safe call.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Never cleared, so a device reported in one scan is not reported again in a later scan on the
     * same instance.
     */
    private val discoveredDevices = mutableListOf<BluetoothDevice>()
    private var discoveryReceiver: BroadcastReceiver? = null

    fun startClassicScan(onDeviceFound: (BluetoothDevice) -> Unit) {
        // A missing adapter is only logged; the method continues, and the safe call on
        // startDiscovery then starts nothing.
        if (bluetoothAdapter == null) {
            Log.e("BluetoothHelper", "Bluetooth non disponible sur cet appareil")
        }

        if (!canScan()) return

        // A receiver left by an earlier start is replaced, not stacked.
        discoveryReceiver?.let { context.unregisterReceiver(it) }
        discoveryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        device?.let {
                            // Duplicate ACTION_FOUND broadcasts for the same device reach the
                            // callback only once.
                            if (!discoveredDevices.contains(it)) {
                                discoveredDevices.add(it)
                                onDeviceFound(it)
                            }
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        Log.d("BluetoothHelper", "Scan terminé")
                    }
                }
            }
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        context.registerReceiver(discoveryReceiver, filter)

        bluetoothAdapter?.startDiscovery()
        Log.d("BluetoothHelper", "Scan Bluetooth classique démarré")
    }

    fun stopClassicScan() {
        // canScan is checked first because reading isDiscovering also needs the scan permission on
        // Android 12 and later.
        val isDiscovering = canScan() && bluetoothAdapter?.isDiscovering == true
        Log.d("DEBUG", "isDiscovering ? : $isDiscovering")
        if (isDiscovering) {
            bluetoothAdapter?.cancelDiscovery()
            Log.d("BluetoothHelper", "Scan Bluetooth classique arrêté")
        }

        // Setting the field to null keeps a second stop from unregistering the same receiver
        // again.
        discoveryReceiver?.let {
            context.unregisterReceiver(it)
            discoveryReceiver = null
        }
    }

    /** Discovery and its state need BLUETOOTH_SCAN from Android 12 (S) on. */
    private fun canScan() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED

    fun getBondedDevices(): Set<BluetoothDevice> {
        // Gives an empty set rather than null when there is no adapter.
        return bluetoothAdapter?.bondedDevices ?: emptySet()
    }
}
