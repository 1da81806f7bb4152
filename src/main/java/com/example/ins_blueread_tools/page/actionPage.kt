/*
 * Drives a device screen that sends command frames over a CommunicationThread and shows the
 * answers that arrive as ReceivedAnswer events on the EventBus. Each button builds a hex payload,
 * wraps it with FrameManager.CompleteContent and sends it on the main thread after a Handler
 * delay. onReceivedAnswer sorts version answers into a matching list and a non-matching list, and
 * it logs other frames in a scrolling Rx list. Some state passes between the two sides: the
 * push-firmware flow reads answerRearmSession, which onReceivedAnswer fills in the 500 ms between
 * its two sends. The thread is closed on pause, stop and destroy, and onResume or the service
 * binding starts a new one.
 */
package com.example.ins_blueread_tools.page

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.adapter.ListOfScannedDevices
import com.example.ins_blueread_tools.adapter.RxInfos
import com.example.ins_blueread_tools.adapter.RxListAdapter
import com.example.ins_blueread_tools.adapter.RxVersionNOKInfos
import com.example.ins_blueread_tools.adapter.RxVersionNOKListAdapter
import com.example.ins_blueread_tools.adapter.ScannedDevicesInfos
import com.example.ins_blueread_tools.communication.BluetoothService
import com.example.ins_blueread_tools.communication.CommunicationThread
import com.example.ins_blueread_tools.communication.FrameManager
import com.example.ins_blueread_tools.events.ReceivedAnswer
import com.example.ins_blueread_tools.help.Helper
import com.example.ins_blueread_tools.loading.showWaiting

import java.io.File
import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps four lists, each backed by a mutable list that its adapter shares, so changing the list
 * and then calling notifyDataSetChanged refreshes the view.
 */
class actionPage : AppCompatActivity()
{
    /**
     * Shown together with layoutListScanned when recyclerViewRx is hidden, and hidden when it
     * shows; the buttons and viewSwitch swap these two states.
     */
    private lateinit var layoutVersion: LinearLayout

    private lateinit var layoutListScanned: LinearLayout

    /**
     * Holds every sent command and every logged answer frame, in arrival order.
     */
    private lateinit var recyclerViewRx: RecyclerView
    private lateinit var RxAdapter: RxListAdapter

    /**
     * Lists devices whose reported version equals NEW_VERSION; each entry text begins with the
     * 8-char serial.
     */
    private lateinit var recyclerViewOK: RecyclerView
    private lateinit var OKAdapter: ListOfScannedDevices

    /**
     * Lists devices whose reported version differs from NEW_VERSION; a serial lives in at most one
     * of the OK and NOK lists at a time.
     */
    private lateinit var recyclerViewNOK: RecyclerView
    private lateinit var NOKAdapter: RxVersionNOKListAdapter

    /**
     * Filled in onResume from Helper.device_filter_list, one entry per filtered device.
     */
    private lateinit var recyclerViewScanned: RecyclerView
    private lateinit var ScannedAdapter: ListOfScannedDevices

    private var answerPushFW: Boolean = false

    /**
     * Set by the first read-error frame and cleared by any other frame, so consecutive identical
     * error frames raise only one toast.
     */
    private var antiLoop010303FF = false

    /**
     * Set when the binding connects and cleared when it drops.
     */
    private var bluetoothService: BluetoothService? = null
    /**
     * Compared against the 12-char version slice after uppercasing; it is 12 chars long for that
     * reason.
     */
    private val NEW_VERSION = "005843010001"

    /**
     * Last entry added to the Rx list. A new entry equal to it, judged by data-class equality, is
     * skipped, so only back-to-back duplicates are dropped.
     */
    private var previous_received: RxInfos = RxInfos("", "", false)
    private var previous_version_ok: ScannedDevicesInfos = ScannedDevicesInfos("")
    private var previous_version_nok: RxVersionNOKInfos = RxVersionNOKInfos("")

    /**
     * Turns a raw payload into the bytes that comThread.sendFrame transmits; every command passes
     * through CompleteContent.
     */
    var frameManager = FrameManager()

    /**
     * Replaced with a fresh instance in onResume once the old one is no longer alive, rather than
     * started again.
     */
    var comThread = CommunicationThread()

    private val newRxInfos = mutableListOf<RxInfos>()

    private val newRxOKInfos = mutableListOf<ScannedDevicesInfos>()
    private val newRxNOKInfos = mutableListOf<RxVersionNOKInfos>()

    private val newScannedInfos = mutableListOf<ScannedDevicesInfos>()

    /**
     * Set only when an answer matches one exact frame, and cleared before each firmware push.
     */
    private var answerConfigCorrect: Boolean = false

    /**
     * Bound to the main looper, so postDelayed blocks run on the UI thread and sendFrame is called
     * from there.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds 4 uppercase hex chars taken from the answer labelled rearm session. It is cleared
     * before each push so that a value from an earlier session is not reused.
     */
    private var answerRearmSession: String = ""

    /**
     * Shown when a command starts and dismissed when any answer reaches onReceivedAnswer.
     */
    private val waitingDialog = showWaiting()

    /**
     * Adapters and views are assigned before EventBus registration, because onReceivedAnswer uses
     * all of them as lateinit properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.action_layout)

        Helper.contextAction = this
        Helper.askPerm()

        layoutVersion = findViewById(R.id.layoutVersion)

        layoutListScanned = findViewById(R.id.layoutListScanned)

        recyclerViewRx = findViewById(R.id.recyclerRx)
        RxAdapter = RxListAdapter(newRxInfos,this)
        recyclerViewRx.adapter = RxAdapter
        recyclerViewRx.layoutManager = LinearLayoutManager(this)

        recyclerViewOK = findViewById(R.id.recyclerDeviceOK)
        OKAdapter = ListOfScannedDevices(newRxOKInfos,this)
        recyclerViewOK.adapter = OKAdapter
        recyclerViewOK.layoutManager = LinearLayoutManager(this)

        recyclerViewNOK = findViewById(R.id.recyclerDeviceNOK)
        NOKAdapter = RxVersionNOKListAdapter(newRxNOKInfos,this)
        recyclerViewNOK.adapter = NOKAdapter
        recyclerViewNOK.layoutManager = LinearLayoutManager(this)

        recyclerViewScanned = findViewById(R.id.recyclerDeviceScanned)
        ScannedAdapter = ListOfScannedDevices(newScannedInfos,this)
        recyclerViewScanned.adapter = ScannedAdapter
        recyclerViewScanned.layoutManager = LinearLayoutManager(this)

        // Registered only after every adapter and view used by onReceivedAnswer is assigned;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this)

        val ServiceIntent = Intent(this, BluetoothService::class.java)
        // BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected then starts
        // comThread if onResume hasn't already.
        bindService(ServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        val nbScanned: TextView = findViewById(R.id.numberDeviceScanned)
        nbScanned.text = getString(R.string.numberDeviceScanned,Helper.getNumberDevice())

        //Trames
        var txObj = RxInfos("","",false)

        // Bouton PUSH_FW
        val btnPushFW: Button = findViewById(R.id.pushFW)
        // The push runs in two stages on the main-thread handler. At +500 ms the first command is
        // sent and the answer fields are reset. At +1000 ms, if an answer has left a 4-char rearm
        // session and at least one device is filtered, a second frame is sent that carries that
        // session and the device ids.
        btnPushFW.setOnClickListener{
            Helper.askPerm()
            // The background thread only posts work; the UI change runs through runOnUiThread, and
            // both sends run later on the main looper.
            Thread{
                runOnUiThread {
                    recyclerViewRx.visibility = View.VISIBLE
                    layoutVersion.visibility = View.GONE
                    layoutListScanned.visibility = View.GONE
                    // The isAdded check keeps a second click from showing the dialog fragment
                    // again while it is already attached.
                    if (!waitingDialog.isAdded) waitingDialog.showNow(supportFragmentManager, "waiting_dialog")
                }
                handler.postDelayed({

                    var message = Helper.HexStr2byte("01090903A4")

                    var content = frameManager.CompleteContent(message)

                    comThread.sendFrame(content)
                    // copy makes a new object before frame and isTX are changed, so the entry
                    // already stored in newRxInfos stays as it was.
                    txObj = txObj.copy(sn = "CMD")
                    txObj.frame = content.toHexString()
                    txObj.isTX = true

                    // Pressing the button twice sends identical bytes, so the second "CMD" entry
                    // equals previous_received and is not listed again.
                    if (txObj != previous_received) {
                        runOnUiThread {
                            Log.i("DEBUG", "OK")
                            newRxInfos.add(txObj)
                            RxAdapter.notifyDataSetChanged()
                            recyclerViewRx.scrollToPosition(newRxInfos.size - 1)
                            previous_received = txObj
                            RxAdapter.saveList("rxReceived", newRxInfos)
                        }
                    } else {
                        Log.i("DEBUG", "nOK")
                    }

                    // The reset comes after the send, so the check 500 ms later only sees fields
                    // set by answers handled since this point.
                    answerConfigCorrect = false
                    answerRearmSession = ""


                    handler.postDelayed({
                        // The length of 4 matches the 4-char slice onReceivedAnswer stores, and
                        // the size check makes index 0 on the next lines valid.
                        if (answerRearmSession != "" && answerRearmSession.length == 4 && Helper.device_filter_list.size > 0)
                        {
                            //01 09 09 24 0A 01 06 03 EC927A97 0102030405060708 00000001 FFFFFFFE 40E26766 EC927A97
                            var cast = "010909240A010603"
                            // The first device id comes first, then a fixed block, then the
                            // session, then every id concatenated. With devices A and B the tail
                            // reads fixed + session + A + B, so the frame grows with the device
                            // count.
                            cast += Helper.device_filter_list[0]
                            cast += "010203040506070800000001FFFFFFFE"
                            cast += answerRearmSession
                            cast += Helper.device_filter_list.joinToString("")

                            message = Helper.HexStr2byte(cast)

                            content = frameManager.CompleteContent(message)

                            comThread.sendFrame(content)

                            txObj = txObj.copy(sn = "CMD")
                            txObj.frame = content.toHexString()
                            txObj.isTX = true

                            if (txObj != previous_received) {
                                runOnUiThread {
                                    Log.i("DEBUG", "OK")
                                    newRxInfos.add(txObj)
                                    RxAdapter.notifyDataSetChanged()
                                    recyclerViewRx.scrollToPosition(newRxInfos.size - 1)
                                    previous_received = txObj
                                    RxAdapter.saveList("rxReceived", newRxInfos)
                                }
                            } else {
                                Log.i("DEBUG", "nOK")
                            }
                        }
                        else if ( Helper.device_filter_list.size == 0)
                        {
                            runOnUiThread {
                                Toast.makeText(this, "Please scan device before push pending firmware", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, 500)
                }, 500) // Delay in milliseconds
            }.start()
        }

        // Bouton READ_V
        val btnReadV: Button = findViewById(R.id.readV)
        // Builds the read frame on the background thread from the device count and all filtered
        // ids, then sends it 500 ms later on the main thread.
        btnReadV.setOnClickListener{
            Helper.askPerm()
            Thread{
                runOnUiThread {
                    recyclerViewRx.visibility = View.GONE
                    layoutVersion.visibility = View.VISIBLE
                    layoutListScanned.visibility = View.VISIBLE
                    if (!waitingDialog.isAdded) waitingDialog.showNow(supportFragmentManager, "waiting_dialog")
                }
                var cast = "0109010200"
                // Uses the Int extension at the end of the class: a count of 3 gives "03" and 12
                // gives "0c".
                cast += Helper.getNumberDevice().toHexString()
                cast += Helper.device_filter_list.joinToString("")
                cast += "01"

                Log.i("CMD",cast)

                val message = Helper.HexStr2byte(cast)
                val content = frameManager.CompleteContent(message)


                handler.postDelayed({
                    comThread.sendFrame(content)
                }, 500) // Delay in milliseconds
            }.start()
        }

        // Bouton VIEW_SWITCH
        val viewSwitch: Button = findViewById(R.id.viewSwitch)
        // Toggles only between the two states the buttons set; any other mix of visibilities is
        // left as it is.
        viewSwitch.setOnClickListener{

            if(recyclerViewRx.visibility == View.GONE && layoutVersion.visibility == View.VISIBLE) {
                recyclerViewRx.visibility = View.VISIBLE
                layoutVersion.visibility = View.GONE
                layoutListScanned.visibility = View.GONE
            }
            else if (recyclerViewRx.visibility == View.VISIBLE && layoutVersion.visibility == View.GONE)
            {
                recyclerViewRx.visibility = View.GONE
                layoutVersion.visibility = View.VISIBLE
                layoutListScanned.visibility = View.VISIBLE
            }
        }

        // Bouton BACK
        val btnBack: Button = findViewById(R.id.actionback)
        btnBack.setOnClickListener{
            finish()
        }

        val btnDownload: Button = findViewById(R.id.downloadFile)
        btnDownload.setOnClickListener{

            // Each RxInfos is written through its toString, one per line.
            exportToTxtFile(this, newRxInfos, "RX_TX_export.txt")

        }

        // Bouton CHANGE_COM
        val btnCom: Button = findViewById(R.id.changeCom)
        // On return, onResume reads Helper.fromModeCom to decide whether to keep or rebuild the
        // scanned list.
        btnCom.setOnClickListener{
            val modeCom = Intent(this, modeCom::class.java)
            startActivity(modeCom)
        }


    }

    /**
     * Runs on the main thread, so views and adapters are touched directly. The response is a hex
     * string of two chars per byte, and every code check reads from char 14.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedAnswer(event: ReceivedAnswer) {
        Log.e("ANSWER",event.response)

        // A response needs at least 19 chars for the five-char code at 14..19 to exist; shorter
        // ones are dropped without logging.
        if (event.response.length < 19) return
        var sn: String = ""
        var version: String = ""

        // Received frame is version
        if ( event.response.substring(14,19) == "01038")
        {
            // The serial is the 8 chars at 38..46. The version is the 12 chars ending 24 before
            // the end, so a 100-char response gives substring(64, 88).
            sn = event.response.substring(38,46)
            version = event.response.substring(event.response.length-36,event.response.length-24)
            waitingDialog.dismiss()
            // A matching version removes the serial from the NOK list, then replaces the serial's
            // OK entry in place or appends a new one. The device's entry thus moves between lists
            // as its version changes.
            if (version.uppercase() == NEW_VERSION)
            {

                // A stored entry is "SERIAL\n     VERSION", so take(8) compares only the serial;
                // -1 means the serial is absent.
                if (newRxNOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() } != -1)
                {
                    Log.d("DEBUG","SAME")
                    newRxNOKInfos.removeAt(newRxNOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() })
                    NOKAdapter.notifyDataSetChanged()

                    NOKAdapter.saveList("rxReceived", newRxNOKInfos)

                }

                if (newRxOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() } != -1)
                {
                    // Replacing at the same index keeps the row's position and updates only the
                    // version shown.
                    val rxOKObj = ScannedDevicesInfos(sn.uppercase() + "\n" + "     " + version.uppercase())
                    newRxOKInfos[newRxOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() }] = rxOKObj
                    OKAdapter.notifyDataSetChanged()

                    OKAdapter.saveList("rxReceived", newRxOKInfos)
                }
                else
                {
                    val rxOKObj = ScannedDevicesInfos(sn.uppercase() + "\n" + "     " + version.uppercase())
                    Log.d("sn",sn)

                        // An append is skipped when the new entry equals the last one added to
                        // this list.
                        if (rxOKObj != previous_version_ok) {
                            Log.i("DEBUG", "V OK OK")
                            newRxOKInfos.add(rxOKObj)
                            OKAdapter.notifyDataSetChanged()
                            recyclerViewOK.scrollToPosition(newRxOKInfos.size - 1)
                            previous_version_ok = rxOKObj
                            OKAdapter.saveList("rxReceived", newRxOKInfos)
                        } else {
                            Log.i("DEBUG", "V OK nOK")
                        }

                }
            }
            else if (version.uppercase() != NEW_VERSION)
            {
                // Mirror of the matching branch: the serial leaves the OK list and is updated or
                // appended in the NOK list.
                if (newRxOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() } != -1)
                {
                    newRxOKInfos.removeAt(newRxOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() })
                    OKAdapter.notifyDataSetChanged()

                    OKAdapter.saveList("rxReceived", newRxOKInfos)

                }


                if (newRxNOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() } != -1)
                {
                    val rxNOKObj = RxVersionNOKInfos(sn.uppercase() + "\n" + "     " + version.uppercase())
                    newRxNOKInfos[newRxNOKInfos.indexOfFirst { it.sn.take(8) == sn.uppercase() }] = rxNOKObj
                    NOKAdapter.notifyDataSetChanged()

                    NOKAdapter.saveList("rxReceived", newRxNOKInfos)
                }
                else
                {
                    val rxNOKObj = RxVersionNOKInfos(sn.uppercase() + "\n" + "     " + version.uppercase())
                    if (rxNOKObj != previous_version_nok) {
                        Log.i("DEBUG", "V nOK OK")
                        newRxNOKInfos.add(rxNOKObj)
                        NOKAdapter.notifyDataSetChanged()
                        recyclerViewNOK.scrollToPosition(newRxNOKInfos.size - 1)
                        previous_version_nok = rxNOKObj
                        NOKAdapter.saveList("rxReceived", newRxNOKInfos)
                    } else {
                        Log.i("DEBUG", "V nOK nOK")
                    }

                }
            }



            // Version answers end here, so they never reach the Rx list or the later checks.
            return
        }

        // Codes d'erreur de la reponse 010A0924
        val invalid_values = listOf(
            "55",
            "FD",
            "FE",
            "FF")

        // Holds the frame from char 14 with its last 2 chars dropped; a 50-char response gives
        // substring(14, 48), 34 chars.
        var trame: String
        //Decode the rest of trame exept version.

        if (waitingDialog.isAdded) {
            // Dismisses the dialog for every non-version answer that passes the length check.
            runOnUiThread {
                waitingDialog.dismiss()
            }
        }


        trame = event.response.substring(14,event.response.length-2)

        // VERIFICATION DE LA CONFIGURATION DEMANDEE
        if ( trame == "010502060900060029002a000d001000")
        {
            // The whole trimmed frame must equal this literal, and trame is not uppercased first,
            // so only lowercase hex matches.
            answerConfigCorrect = true
        }
        else if (event.response.substring(14,22) == "01050206" && event.response.substring(22,event.response.length-2).uppercase().contains("FF"))
        {
            // Any "FF" in the text after the 8-char code counts as a write error.
            val toast = Toast.makeText(this, "ERROR While writing params", Toast.LENGTH_SHORT)
            toast.show()
        }

        // GET REARM SESSION

        if (event.response.substring(14,22).uppercase() == "010A0903")
        {
            // Takes 4 chars ending 10 before the end; a 40-char response gives substring(26, 30).
            // The push flow reads this value 500 ms after its first send.
            answerRearmSession = event.response.substring(event.response.length-14,event.response.length-10).uppercase()
        }

        // GET FW FRAG OK

        if (event.response.substring(14,24).uppercase() == "010A092455")
        {
            // Raised for the exact code 010A0924 followed by status 55.
            answerPushFW = true
            val toast = Toast.makeText(this, "Pending FW has been push", Toast.LENGTH_SHORT)
            toast.show()
        }

        // Trames 010307 et 010308 : pas d'autre traitement

        if (event.response.substring(14,20).uppercase() == "010307")
        {
            // These two codes return before the read-error check and the Rx-list logging, so they
            // never appear in the list.
            return
        }

        else if (event.response.substring(14,20).uppercase() == "010308")
        {
            return
        }


        else if (event.response.substring(14,22).uppercase() == "010A0924" &&
            event.response.substring(22,24).uppercase() !in invalid_values)
        {
            // "55" is in invalid_values, so a 010A092455 answer gets only the earlier toast and
            // not this one as well.
            val toast = Toast.makeText(this, "Pending FW has been uploading successfully", Toast.LENGTH_SHORT)
            toast.show()
        }

        // GESTION ERROR 010A0924

        if (event.response.substring(14,22).uppercase() == "010A0924") when(event.response.substring(22,24).uppercase())
        {
            "FD" -> {
                // FD, FE and FF each raise their own message; 55 and other status values match no
                // branch here.
                val toast = Toast.makeText(this,
                    "Missing fragment detected : please check pending firmware", Toast.LENGTH_SHORT)
                toast.show()
            }
            "FE" -> {
                val toast = Toast.makeText(this, "Error : no valide CRC32", Toast.LENGTH_SHORT)
                toast.show()
            }
            "FF" -> {
                val toast = Toast.makeText(this, "Error : non valid request", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        // GESTION ERROR DE LECTURE
        if (trame == "010303ffffffffff" && !antiLoop010303FF)
        {
            // Frames arriving in the order error, error, other, error give toasts on the first and
            // fourth only.
            antiLoop010303FF = true
            val toast = Toast.makeText(this, "Reading ERROR, please retry", Toast.LENGTH_SHORT)
            toast.show()
        }
        else
        {
            antiLoop010303FF = false
        }


        Log.i("INFOS","SN : " + sn + ", Trame : " + trame)
        if (version.isNotEmpty()) version = " : " + version.uppercase()

        val rxObj = RxInfos(sn.uppercase() + version,trame.uppercase(),false)
        // As with commands, an answer identical to the previous Rx entry is not added a second
        // time.
        if (rxObj != previous_received)
        {
            Log.i("DEBUG","OK")
            newRxInfos.add(rxObj)
            RxAdapter.notifyDataSetChanged()
            recyclerViewRx.scrollToPosition(newRxInfos.size - 1)
            previous_received = rxObj
            RxAdapter.saveList("rxReceived",newRxInfos)
        }
        else
        {
            Log.i("DEBUG","nOK")
        }
    }

    // === Fonction utilitaire pour exporter ===
    fun exportToTxtFile(context: Context, data: List<Any>, filename: String = "RX_TX_export.txt") {
        // Construire le contenu texte à partir de la liste
        val content = data.joinToString(separator = "\n") { it.toString() }

        // From API 29, the file goes into the shared Downloads collection through MediaStore and
        // needs no direct path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // === Android 10+ (API 29+) : utilise MediaStore ===
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                // IS_PENDING 1 keeps the item hidden from other apps until it is cleared after
                // writing.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val resolver = context.contentResolver
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // If insert returns null, the let block is skipped: nothing is written and no toast
            // appears.
            val itemUri: Uri? = resolver.insert(collection, contentValues)

            itemUri?.let { uri ->
                resolver.openOutputStream(uri)?.use { outputStream ->
                    outputStream.write(content.toByteArray(Charsets.UTF_8))
                }

                // After clear, the update carries only IS_PENDING = 0, which publishes the
                // finished file and leaves the other columns as set.
                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)

                Toast.makeText(context, "Exported in Download folder", Toast.LENGTH_SHORT).show()
            }

        } else {
            // === Android 9 et inférieur (API < 29) : écriture directe ===
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Below API 29, the file is written straight into the public Downloads directory, and
            // an existing file with that name is overwritten.
            val file = File(downloadsDir, filename)

            try {
                file.writeText(content)
                Toast.makeText(context, "Exported in Download folder", Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                // Only IOException is caught here and reported with its message.
                Toast.makeText(context, "Failed to export : ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * The thread is closed before unregistering and unbinding, matching the register and bind done
     * in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        comThread.closing()
        EventBus.getDefault().unregister(this)
        unbindService(serviceConnection)
    }

    override fun onStop() {
        super.onStop()
        // onPause runs before onStop, so closing is called on the same thread once at each step.
        comThread.closing()
    }

    override fun onPause() {
        super.onPause()
        comThread.closing()
    }

    override fun onResume() {
        super.onResume()

        // On first launch onResume runs before the asynchronous service callback, so the thread
        // usually starts here. After a pause, the closed thread is replaced by a new instance.
        if (!comThread.isAlive())
        {
            comThread = CommunicationThread()
            comThread.start()
        }

        // Returning from modeCom keeps the list as it is; every other resume rebuilds it from the
        // filter list, so it never holds a serial number twice.
        if(!Helper.fromModeCom) {
            // Clearing before refilling from the filter list means a serial is never listed twice.
            newScannedInfos.clear()
            for (device in Helper.device_filter_list) {
                val newAdd = ScannedDevicesInfos(device)
                newScannedInfos.add(newAdd)
            }
        }
        else
        {
            // The flag is reset so that only the one resume right after modeCom keeps the old
            // list.
            Helper.fromModeCom = false
        }


        // Both branches refresh the list and the count text; only a non-empty list is scrolled and
        // saved.
        if(newScannedInfos.size > 0) {
            ScannedAdapter.notifyDataSetChanged()
            recyclerViewScanned.scrollToPosition(newScannedInfos.size - 1)
            ScannedAdapter.saveList("rxReceived", newScannedInfos)

            val nbScanned: TextView = findViewById(R.id.numberDeviceScanned)
            nbScanned.text = getString(R.string.numberDeviceScanned,Helper.getNumberDevice())
        }
        else if (newScannedInfos.size == 0)
        {
            ScannedAdapter.notifyDataSetChanged()
            val nbScanned: TextView = findViewById(R.id.numberDeviceScanned)
            nbScanned.text = getString(R.string.numberDeviceScanned,Helper.getNumberDevice())
        }
    }

    /**
     * Created when the activity is constructed, so it already exists when onCreate calls
     * bindService.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as BluetoothService.LocalBinder
            bluetoothService = binder.getService()

            Log.d("Debug","SERVICE BIND ?")
            // Skips start when onResume has already started this thread instance.
            if (!comThread.isAlive())
            {
                comThread.start()
            }

        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the reference is cleared; comThread keeps running.
            bluetoothService = null
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and a negative byte prints as its unsigned
     * value: [0x01, -92] gives "01a4".
     */
    fun ByteArray.toHexString(): String {
        return joinToString("") { "%02x".format(it) }
    }

    /**
     * Pads to at least two lowercase digits: 7 gives "07" and 26 gives "1a".
     */
    fun Int.toHexString(): String {
        return String.format("%02x", this)
    }

}
