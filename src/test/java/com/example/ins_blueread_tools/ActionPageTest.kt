package com.example.ins_blueread_tools

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.ins_blueread_tools.help.Helper
import com.example.ins_blueread_tools.page.modeCom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ActionPageTest {
    private val sn1 = "1A2B3C4D"
    private val sn2 = "0000BEEF"
    private val ack = Host.hex(Host.frame("06"))
    private lateinit var reader: BluetoothDevice
    private lateinit var socket: BluetoothSocket
    private lateinit var controller: ActivityController<Activity>
    private val page get() = controller.get()
    private var sent = ""

    @Before
    fun setUp() {
        Host.reset()
        reader = Host.reader("Blue-Read 01", "00:11:22:33:44:01")
        shadowOf(Host.adapter).setBondedDevices(setOf(reader))
        socket = Host.socket(reader)
    }

    @After
    fun tearDown() = Host.closeAll()

    private fun open(vararg serials: String) {
        Helper.device_filter_list = serials.toMutableList()
        controller = Host.connectedActionPage(reader)
    }

    /** Waits, moving the clock on, until the app has written the frame with this content. */
    private fun awaitSent(content: String) {
        val frame = Host.hex(Host.frame(content))
        Host.waitFor(10) { sent += Host.written(socket); sent.contains(frame) }
    }

    private fun answer(content: String) {
        shadowOf(socket).inputStreamFeeder.write(Host.frame(content))
        Host.waitFor { sent += Host.written(socket); sent.endsWith(ack) }
        sent = ""
    }

    private fun version(serial: String, version: String) =
        "010380" + "00".repeat(9) + serial + version + "00".repeat(11)

    private fun rows(id: Int) = Host.texts(page.findViewById<RecyclerView>(id))

    private fun click(id: Int) = page.findViewById<View>(id).performClick()

    @Test
    fun readVersionsSortsDevicesByVersionAndMovesThem() {
        open(sn1, sn2)
        click(R.id.readV)
        awaitSent("010901020002$sn1${sn2}01")
        answer(version(sn1, "005843010001"))
        answer(version(sn2, "005843010000"))
        assertEquals(listOf("$sn1\n     005843010001"), rows(R.id.recyclerDeviceOK))
        assertEquals(listOf("$sn2\n     005843010000"), rows(R.id.recyclerDeviceNOK))
        answer(version(sn2, "005843010001"))
        assertEquals(listOf("$sn1\n     005843010001", "$sn2\n     005843010001"), rows(R.id.recyclerDeviceOK))
        assertEquals(emptyList<String>(), rows(R.id.recyclerDeviceNOK))
    }

    @Test
    fun pushFirmwareSendsTheRearmFrameWithTheSessionAndLogsBothCommands() {
        open(sn1)
        click(R.id.pushFW)
        awaitSent("01090903A4")
        answer("010A0903BEEF00000000")
        awaitSent("010909240A010603${sn1}010203040506070800000001FFFFFFFEBEEF$sn1")
        val log = rows(R.id.recyclerRx)
        assertEquals(3, log.size)
        assertTrue(log[0].startsWith("Tx : CMD") && log[0].endsWith("0601090903a4"))
        assertTrue(log[1].startsWith("Rx : ") && log[1].endsWith("010A0903BEEF00000000"))
        assertTrue(log[2].startsWith("Tx : CMD") && log[2].endsWith("beef" + sn1.lowercase()))
        val saved = page.getSharedPreferences("com.example.ins_blueread_tools.adapter.RxListAdapter", Context.MODE_PRIVATE)
        assertTrue(saved.getString("rxReceived", "")!!.contains("010A0903BEEF00000000"))
    }

    @Test
    fun firmwareAnswersGiveTheirToasts() {
        open(sn1)
        val toasts = mapOf(
            "010A092400" to "Pending FW has been uploading successfully",
            "010A0924FD" to "Missing fragment detected : please check pending firmware",
            "010A0924FE" to "Error : no valide CRC32",
            "010A0924FF" to "Error : non valid request",
            "010A092455" to "Pending FW has been push",
            "0105020600FF" to "ERROR While writing params",
            "010303FFFFFFFFFF" to "Reading ERROR, please retry",
        )
        for ((content, toast) in toasts) {
            answer(content)
            assertEquals(content, toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pushWithoutSerialNumbersAsksForThem() {
        open()
        click(R.id.pushFW)
        click(R.id.pushFW)
        Host.waitFor(10) { ShadowToast.getTextOfLatestToast() == "Please scan device before push pending firmware" }
    }

    @Test
    fun frameLogDropsARepeatAndTheSwitchTogglesTheViews() {
        open(sn1)
        answer("010A092400")
        answer("010A092400")
        answer("010A0924FD")
        click(R.id.viewSwitch)
        Host.idle(0)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.recyclerRx).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.layoutVersion).visibility)
        assertEquals(2, rows(R.id.recyclerRx).size)
        click(R.id.viewSwitch)
        assertEquals(View.GONE, page.findViewById<View>(R.id.recyclerRx).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layoutVersion).visibility)
    }

    @Test
    fun exportWritesTheLogToDownloads() {
        open(sn1)
        answer("010A092400")
        val resolver = shadowOf(page.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val file = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), file)
        click(R.id.downloadFile)
        assertEquals("RX_TX_export.txt", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("RxInfos(sn=, frame=010A092400, isTX=false)", file.toString())
        assertEquals("Exported in Download folder", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun radioModeSendsItsFrameAndReturnsWithoutAddingTheListAgain() {
        open(sn1)
        click(R.id.changeCom)
        val modes = Host.open(shadowOf(page).nextStartedActivity)
        controller.pause().stop()
        val list = modes.get().findViewById<RecyclerView>(R.id.modeComView)
        assertEquals(6, list.childCount)
        assertEquals("TRK-Tracer Run StandBy", Host.texts(list)[1])
        list.getChildAt(1).findViewById<View>(R.id.run).performClick()
        awaitSent("01040204" + "06020640" + "290101" + "2A0101" + "0D0118")
        assertTrue(modes.get().isFinishing)
        controller.restart().resume()
        assertEquals(listOf(sn1), rows(R.id.recyclerDeviceScanned))
    }

    @Test
    fun scannedSerialNumbersAndTheirCountAreShown() {
        open(sn1, sn2)
        assertEquals(listOf(sn1, sn2), rows(R.id.recyclerDeviceScanned))
        assertEquals("Scanned devices: 2", page.findViewById<TextView>(R.id.numberDeviceScanned).text)
        controller.pause().resume()
        assertEquals(2, page.findViewById<RecyclerView>(R.id.recyclerDeviceScanned).adapter!!.itemCount)
    }
}
