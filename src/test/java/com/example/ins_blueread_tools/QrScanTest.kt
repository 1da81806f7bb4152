package com.example.ins_blueread_tools

import android.hardware.camera2.CameraManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.example.ins_blueread_tools.help.Helper
import com.example.ins_blueread_tools.page.qrScan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @Before
    fun setUp() {
        Host.reset()
        Host.backCamera()
    }

    /** CameraX keeps its provider across tests; each test starts with a new one. */
    @After
    fun tearDown() {
        Host.closeAll()
        ProcessCameraProvider.getInstance(Host.app).get().shutdownAsync().get()
    }

    private fun openScan(): qrScan {
        val list = Host.start().get()
        list.findViewById<Button>(R.id.toScan).performClick()
        return Host.open(shadowOf(list).nextStartedActivity).get() as qrScan
    }

    @Test
    fun typedSerialNumbersAreAddedOnceAndReset() {
        val page = openScan()
        val field = page.findViewById<EditText>(R.id.addSN)
        val info = page.findViewById<TextView>(R.id.scanResult)
        field.setText("1a2b3c4d")
        page.findViewById<Button>(R.id.add).performClick()
        assertEquals(listOf("1a2b3c4d"), Helper.device_filter_list)
        assertEquals(page.getString(R.string.infoScan, "1a2b3c4d", 1), info.text)
        assertEquals("", field.text.toString())
        field.setText("1a2b3c4d")
        page.findViewById<Button>(R.id.add).performClick()
        assertEquals("Already Scanned", ShadowToast.getTextOfLatestToast())
        assertEquals(1, Helper.device_filter_list.size)
        page.findViewById<Button>(R.id.razScannedDevices).performClick()
        assertEquals(emptyList<String>(), Helper.device_filter_list)
        assertEquals(page.getString(R.string.infoScan, "", 0), info.text)
        page.findViewById<Button>(R.id.scanback).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun serialNumberFieldKeepsEightHexCharactersAtMost() {
        val field = openScan().findViewById<EditText>(R.id.addSN)
        field.setText("1g2h3i")
        assertEquals("123", field.text.toString())
        field.append("456789AB")
        assertEquals("12345678", field.text.toString())
        field.append("C")
        assertEquals("12345678", field.text.toString())
        field.text.delete(2, 8)
        field.append("zF")
        assertEquals("12F", field.text.toString())
    }

    @Test
    fun torchZoomAndFocusDriveTheBoundCamera() {
        val page = openScan()
        val field = qrScan::class.java.getDeclaredField("camera").apply { isAccessible = true }
        Host.waitFor(10) { runCatching { field.get(page) }.getOrNull() != null }
        val info = (field.get(page) as Camera).cameraInfo
        val torch = page.findViewById<View>(R.id.torch)
        torch.performClick()
        assertEquals(TorchState.ON, info.torchState.value)
        assertEquals(R.drawable.ic_torch_on, shadowOf(torch.background).createdFromResId)
        torch.performClick()
        assertEquals(TorchState.OFF, info.torchState.value)
        page.findViewById<View>(R.id.zoomPlus).performClick()
        assertEquals(4f, info.zoomState.value!!.zoomRatio)
        page.findViewById<View>(R.id.zoomMoins).performClick()
        page.findViewById<View>(R.id.zoomMoins).performClick()
        assertEquals(2f, info.zoomState.value!!.zoomRatio)
        val preview = page.findViewById<View>(R.id.cameraPreview)
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        Host.waitFor(10) { ShadowLog.getLogsForTag("Camera").any { it.msg.startsWith("Focus") } }
    }

    @Test
    fun cameraButtonsWaitForABoundCamera() {
        shadowOf(Host.app.getSystemService(CameraManager::class.java)).removeCamera("0")
        val page = openScan()
        Host.waitFor(10) { ShadowLog.getLogsForTag("Camera").any { it.msg == "Use case binding failed" } }
        for (button in listOf(R.id.torch, R.id.zoomPlus, R.id.zoomMoins)) page.findViewById<View>(button).performClick()
        assertEquals(R.drawable.ic_torch_off, shadowOf(page.findViewById<View>(R.id.torch).background).createdFromResId)
    }
}
