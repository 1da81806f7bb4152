package com.example.ins_blueread_tools

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.example.ins_blueread_tools.help.Helper
import com.example.ins_blueread_tools.page.actionPage
import com.example.ins_blueread_tools.page.connectPage
import com.example.ins_blueread_tools.page.qrScan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ConnectPageTest {
    private lateinit var reader: BluetoothDevice

    @Before
    fun setUp() {
        Host.reset()
        reader = Host.reader("Blue-Read 01", "00:11:22:33:44:01")
        shadowOf(Host.adapter).setBondedDevices(setOf(reader, Host.reader("Headset", "00:11:22:33:44:02")))
    }

    @After
    fun tearDown() = Host.closeAll()

    private fun rows(page: AppCompatActivity): RecyclerView = page.findViewById(R.id.recyclerDevice)

    private fun connectButton(page: AppCompatActivity): Button = rows(page).getChildAt(0).findViewById(R.id.deviceConnect)

    @Test
    fun pairedReadersThatPassTheFilterAreListed() {
        val page = Host.start().get() as connectPage
        assertEquals(listOf("Blue-Read 01 @ 00:11:22:33:44:01 Link"), Host.texts(rows(page)))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun refreshScansTenSecondsAndAddsFoundReadersOnce() {
        shadowOf(Host.adapter).setBondedDevices(emptySet())
        val page = Host.start().get() as connectPage
        page.findViewById<Button>(R.id.refreshBlueRead).performClick()
        Host.idle(0)
        assertNotNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
        assertTrue(Host.adapter.isDiscovering)
        val found = Host.reader("Blue-Read 07", "00:11:22:33:44:07")
        repeat(2) { page.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)) }
        page.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, Host.reader("Phone", "00:11:22:33:44:08")))
        Host.idle(0)
        assertEquals(listOf("Blue-Read 07 @ 00:11:22:33:44:07 Link"), Host.texts(rows(page)))
        Host.idle(10000)
        assertFalse(Host.adapter.isDiscovering)
        assertNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
    }

    @Test
    fun refreshEndsQuietlyAfterTheScreenWasLeft() {
        val controller = Host.start()
        val page = controller.get() as connectPage
        page.findViewById<Button>(R.id.refreshBlueRead).performClick()
        Host.idle(0)
        controller.pause().saveInstanceState(Bundle()).stop()
        Host.idle(10000)
        assertFalse(Host.adapter.isDiscovering)
        assertNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
    }

    @Test
    fun refreshWithoutTheScanPermissionStartsNoDiscovery() {
        val page = Host.start().get() as connectPage
        shadowOf(Host.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        page.findViewById<Button>(R.id.refreshBlueRead).performClick()
        assertFalse(Host.adapter.isDiscovering)
        Host.idle(10000)
        assertNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
    }

    @Test
    fun connectThenDisconnectTheReader() {
        val page = Host.start().get() as connectPage
        val socket = shadowOf(Host.socket(reader))
        socket.blockConnect()
        connectButton(page).performClick()
        Host.idle(0)
        assertNotNull(page.supportFragmentManager.findFragmentByTag("connection_dialog"))
        socket.unblockConnect()
        Host.waitFor { Helper.isActionEnable }
        assertEquals("the row's receiver is gone once connected", 1, Host.stateReceivers())
        assertNull(page.supportFragmentManager.findFragmentByTag("connection_dialog"))
        assertEquals("Connected to : Blue-Read 01", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_action_bluetooth_connected, shadowOf(connectButton(page).background).createdFromResId)
        page.findViewById<Button>(R.id.toAction).performClick()
        assertEquals(actionPage::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)

        connectButton(page).performClick()
        assertEquals(R.drawable.ic_action_bluetooth_not_connected, shadowOf(connectButton(page).background).createdFromResId)
        assertTrue(runCatching { Helper.helperOutputStream!!.write(1) }.exceptionOrNull() is IOException)
        page.findViewById<Button>(R.id.toAction).performClick()
        assertNull(shadowOf(page).nextStartedActivity)
        assertEquals("Please Connect first", ShadowToast.getTextOfLatestToast())
        Host.closeAll()
        assertEquals("the page's receiver is gone with it", 0, Host.stateReceivers())
    }

    @Test
    fun aFailedConnectionLeavesTheRowUnconnected() {
        val page = Host.start().get() as connectPage
        val socket = Host.socket(reader)
        shadowOf(socket).setConnectException(IOException("refused"))
        shadowOf(socket).blockConnect()
        connectButton(page).performClick()
        Host.idle(0)
        socket.close()
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Connection failed" }
        assertNull(page.supportFragmentManager.findFragmentByTag("connection_dialog"))
        assertFalse(Helper.isActionEnable)
        assertEquals(R.drawable.ic_action_bluetooth_not_connected, shadowOf(connectButton(page).background).createdFromResId)
    }

    @Test
    fun missingPermissionsAreRequested() {
        val page = Host.open(Intent(Host.app, connectPage::class.java)).get()
        val request = shadowOf(page).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        page.onRequestPermissionsResult(Helper.PERM_REQUEST, request.requestedPermissions, denied)
        assertSame("denied for good: not asked again", request, shadowOf(page).lastRequestedPermission)
        shadowOf(page.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        page.onRequestPermissionsResult(Helper.PERM_REQUEST, request.requestedPermissions, denied)
        assertNotSame(request, shadowOf(page).lastRequestedPermission)
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        Host.grantAll()
        shadowOf(Host.adapter).setEnabled(false)
        val page = Host.open(Intent(Host.app, connectPage::class.java)).get()
        assertEquals(page.getString(R.string.plz_bluetooth), Host.dialogTitle())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(0)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun locationOffAsksToTurnItOn() {
        val locations = shadowOf(Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val page = Host.start().get()
        assertEquals(page.getString(R.string.plz_gps), Host.dialogTitle())
    }

    @Test
    fun themeButtonTogglesAndSavesTheTheme() {
        val page = Host.start().get()
        page.findViewById<android.view.View>(R.id.themeChange).performClick()
        val saved = page.getSharedPreferences("com.example.ins_blueread_tools", Context.MODE_PRIVATE)
        assertTrue(saved.getBoolean("DarkTheme", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    @Test
    fun toScanOpensTheQrPage() {
        val page = Host.start().get()
        page.findViewById<Button>(R.id.toScan).performClick()
        assertEquals(qrScan::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }
}
