/*
 * Activity that lists nearby devices whose Bluetooth name contains "Blue-Read", merging
 * already-bonded devices with a 10-second classic scan into one list, with no repeated addresses,
 * shown in a RecyclerView. A local broadcast "STATE_BLUETOOTH" drives a connecting dialog:
 * "Connecting" shows it and "Connected" or "Failed" dismisses it. The action button opens
 * actionPage only when Helper.isActionEnable is true after Helper.initBluetooth(); another button
 * opens qrScan. A theme button switches day and night mode and stores the choice in shared
 * preferences.
 */
package com.example.ins_blueread_tools.page

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.Toast
import androidx.activity.EdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.adapter.DeviceInfos
import com.example.ins_blueread_tools.adapter.DeviceListAdapter
import com.example.ins_blueread_tools.communication.BluetoothService
import com.example.ins_blueread_tools.communication.CommunicationThread
import com.example.ins_blueread_tools.help.BluetoothHelper
import com.example.ins_blueread_tools.help.Helper
import com.example.ins_blueread_tools.loading.showConnecting
import com.example.ins_blueread_tools.loading.showLoading

class connectPage : AppCompatActivity() {
    private val comThread : CommunicationThread = CommunicationThread()
    private var deviceAddress: String = ""
    private var bluetoothService: BluetoothService? = null
    lateinit var recyclerViewDevice: RecyclerView
    lateinit var deviceAdapter: DeviceListAdapter
    /**
     * The adapter holds this list itself, so entries are added here and then announced with
     * notifyDataSetChanged; entries are unique by adresse.
     */
    val newDeviceInfos = mutableListOf<DeviceInfos>()
    private lateinit var toAction: Button
    private lateinit var receiver: BroadcastReceiver

    private lateinit var btnTheme: View
    /**
     * isDarkTheme reflects the mode the screen is actually drawn in and drives the toggle, while
     * DarkTheme only holds the stored preference read below.
     */
    private var isDarkTheme: Boolean = false
    private var DarkTheme: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connect_layout)
        EdgeToEdge.enable(this)

        btnTheme = findViewById(R.id.themeChange)
        val sharedPreferences = getSharedPreferences("com.example.ins_blueread_tools", MODE_PRIVATE)
        // Charger le thème actuel
        DarkTheme = sharedPreferences.getBoolean("DarkTheme", false)
        // Resets the stored splashDo flag to false each time this screen is created.
        sharedPreferences.edit().putBoolean("splashDo", false).apply()
        // Initialisation de l'interface en fonction du thème actuel
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            isDarkTheme = true
            btnTheme.setBackgroundResource(R.drawable.night)
        } else {
            isDarkTheme = false
            btnTheme.setBackgroundResource(R.drawable.light)
        }

        //Init all PERM
        Helper.contextGlobal = this
        Helper.askPerm()

        //recycle view to display device
        recyclerViewDevice = findViewById(R.id.recyclerDevice)
        deviceAdapter = DeviceListAdapter(newDeviceInfos,this)
        recyclerViewDevice.setAdapter(deviceAdapter)
        recyclerViewDevice.setLayoutManager(LinearLayoutManager(this))

        toAction = findViewById(R.id.toAction)

        val bluetoothHelper = BluetoothHelper(this)

        // Reacts only to the "state" extra values Connecting, Connected and Failed; any other
        // value is ignored.
        receiver= object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                Log.d("DEBUG", "RECEIVED BROADCAST")
                if (intent?.action == "STATE_BLUETOOTH") {
                    Log.d("DEBUG","CORRECT TEXT : "+intent?.getStringExtra("state"))
                    // Traite le texte reçu ici
                    when (intent?.getStringExtra("state")) {
                        "Connected" -> {
                            // The dialog is found by the tag it was shown under; if none is
                            // showing, the safe cast yields null and nothing is dismissed.
                            val dialog = supportFragmentManager.findFragmentByTag("connection_dialog") as? DialogFragment
                            dialog?.dismiss()
                        }
                        "Connecting" -> {
                            val connectionDialog = showConnecting()
                            // Showing a fragment after the state is saved throws
                            // IllegalStateException, so the dialog is skipped and only logged.
                            if (!supportFragmentManager.isStateSaved && !supportFragmentManager.isDestroyed) {
                                connectionDialog.show(supportFragmentManager, "connection_dialog")
                            } else {
                                Log.e("FragmentManager", "Le FragmentManager est déjà détruit ou l'état est sauvé.")
                            }
                        }
                        "Failed" -> {
                            val dialog = supportFragmentManager.findFragmentByTag("connection_dialog") as? DialogFragment
                            dialog?.dismiss()
                        }
                    }
                }
            }
        }
        // Registered on every onCreate and unregistered in onDestroy.
        val localBroadcastManager = LocalBroadcastManager.getInstance(Helper.contextGlobal)
        localBroadcastManager.registerReceiver(receiver, IntentFilter("STATE_BLUETOOTH"))


        // 🔄 Charger les appareils déjà appairés dès le démarrage
        if (Helper.hasPermissions(Helper.permissions)) {
            getBondedDevice(bluetoothHelper)
        }

        val refreshBTN = findViewById<Button>(R.id.refreshBlueRead)
        refreshBTN.setOnClickListener {
            // The loading dialog stays up for the whole scan window and is closed by the delayed
            // task below.
            val loadingDialog = showLoading()
            loadingDialog.show(supportFragmentManager, "loading_dialog")

            // Bonded devices are added first; since both paths skip known addresses, a bonded
            // device also found by the scan appears once.
            getBondedDevice(bluetoothHelper)

            bluetoothHelper.startClassicScan { device ->
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                }
                // Unnamed devices are dropped, as are devices whose name lacks "Blue-Read".
                if (device.name != null && device.address != null && device.name.contains("Blue-Read")) {
                    Log.d("DEBUG", "Appareil trouvé : ${device.name} - ${device.address}")
                    val newDevice = DeviceInfos(device.name,
                        device.address,
                        false)
                    // For example, if an entry with some address is already listed, a second
                    // discovery of that address is ignored.
                    if (newDeviceInfos.none { it.adresse == newDevice.adresse }) {
                        newDeviceInfos.add(newDevice)
                        deviceAdapter.notifyDataSetChanged()
                        // Scrolls to the newest entry, at index size - 1.
                        recyclerViewDevice.scrollToPosition(newDeviceInfos.size - 1)
                    }
                }
            }
            // The scan runs for 10000 ms; dismissAllowingStateLoss avoids the exception a plain
            // dismiss would throw after the state is saved.
            Handler(Looper.getMainLooper()).postDelayed({
                // A screen destroyed meanwhile (rotation, theme switch) has lost its receiver and
                // dialog already; one only stopped may have saved its state.
                if (isDestroyed) return@postDelayed
                bluetoothHelper.stopClassicScan()
                loadingDialog.dismissAllowingStateLoss()
            }, 10000)
        }

        toAction.setOnClickListener{
            // initBluetooth() runs on every click, before isActionEnable is checked.
            Helper.initBluetooth()
            if(Helper.isActionEnable) {
                val intent = Intent(this, actionPage::class.java)
                startActivity(intent)
            } else Toast.makeText(this,"Please Connect first",Toast.LENGTH_SHORT).show()
        }

        val toScan = findViewById<Button>(R.id.toScan)
        toScan.setOnClickListener {
            val intent = Intent(this, qrScan::class.java)
            startActivity(intent)
        }

        btnTheme.setOnClickListener {
            // setDefaultNightMode can recreate this activity, which runs onCreate again and
            // re-reads the configuration for the icon.
            if (isDarkTheme) {
                // Passer au mode clair
                sharedPreferences.edit().putBoolean("DarkTheme", false).apply()
                isDarkTheme = false
                btnTheme.setBackgroundResource(R.drawable.light)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                // Passer au mode sombre
                sharedPreferences.edit().putBoolean("DarkTheme", true).apply()
                isDarkTheme = true
                btnTheme.setBackgroundResource(R.drawable.night)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    /**
     * Applies the same name filter and address check as the scan callback to each bonded device;
     * if BLUETOOTH_CONNECT is missing it calls askPerm() once per device in the loop.
     */
    private fun getBondedDevice(bluetoothHelper: BluetoothHelper) {
        val bondedDevices = bluetoothHelper.getBondedDevices()
        for (device in bondedDevices) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Helper.askPerm()
            }
            if (device.name != null && device.address != null && device.name.contains("Blue-Read")) {
                Log.d("DEBUG", "Appareil trouvé : ${device.name} - ${device.address}")
                val newDevice = DeviceInfos(device.name, device.address, false)
                if (newDeviceInfos.none { it.adresse == newDevice.adresse }) {
                    newDeviceInfos.add(newDevice)
                    deviceAdapter.notifyDataSetChanged()
                    recyclerViewDevice.scrollToPosition(newDeviceInfos.size - 1)
                }
            }
        }
    }

    /**
     * A denied permission leads to asking again, once per denied entry, unless it was denied for
     * good (no rationale to show), which would answer at once and loop.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are passed to super only.
        if (requestCode == Helper.PERM_REQUEST) {
            // grantResults is parallel to permissions, so the same index gives each permission's
            // result.
            permissions.forEachIndexed { index, permission ->
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permissions", "$permission accordée")
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Helper.askPerm()
                }
            }
        }
    }

    /**
     * From API 30 the WindowInsetsController hides the status and navigation bars; older versions
     * fall back to the systemUiVisibility flags, and in both cases a swipe shows the bars briefly.
     */
    private fun initFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsController = this.window.insetsController
            insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            this.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    override fun onPause() {
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // Applied on each resume, since the bars can come back while the screen is in the
        // background.
        initFullScreen()
    }
    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps the receiver from outliving this activity and reaching its fragment manager after
        // destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
