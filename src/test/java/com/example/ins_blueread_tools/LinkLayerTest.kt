package com.example.ins_blueread_tools

import com.example.ins_blueread_tools.communication.BluetoothService
import com.example.ins_blueread_tools.communication.CommunicationThread
import com.example.ins_blueread_tools.communication.FrameManager
import com.example.ins_blueread_tools.events.ReceivedAnswer
import com.example.ins_blueread_tools.help.Helper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

@RunWith(RobolectricTestRunner::class)
class LinkLayerTest {
    private val frames = FrameManager()
    private val reader = PipedOutputStream()
    private val written = ByteArrayOutputStream()
    private val answers = mutableListOf<String>()
    private val thread = CommunicationThread()

    @Subscribe
    fun onAnswer(event: ReceivedAnswer) { answers.add(event.response) }

    @Before
    fun setUp() {
        Host.reset()
        Helper.helperInputStream = PipedInputStream(reader)
        Helper.helperOutputStream = written
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() = thread.closing()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun crcIsCrc16Xmodem() {
        assertArrayEquals(byteArrayOf(0x31, 0xC3.toByte()), frames.transformCRC("123456789".toByteArray()))
        assertArrayEquals(byteArrayOf(0, 0), frames.transformCRC(ByteArray(0)))
    }

    @Test
    fun contentGetsItsLengthFirstAndTheFrameItsHeaderAndEnd() {
        assertArrayEquals(byteArrayOf(3, 1, 2), frames.CompleteContent(byteArrayOf(1, 2)))
        thread.sendFrame(byteArrayOf(3, 1, 2))
        assertEquals("ff01" + hex(frames.transformCRC(byteArrayOf(3, 1, 2))) + "0001" + "030102" + "04", hex(written.toByteArray()))
    }

    @Test
    fun crcCheckRejectsShortAndAlteredFrames() {
        val frame = Host.frame("010A0924FD")
        assertTrue(frames.isCRCValid(frame))
        assertFalse(frames.isCRCValid(frame.copyOf(7)))
        frame[8] = 0x0B
        assertFalse(frames.isCRCValid(frame))
    }

    @Test
    fun versionFieldsAreCutOnlyFromAWholeVersionFrame() {
        val whole = "ff01abcd000127" + "01038" + "1".repeat(33)
        assertEquals("010381" + "1".repeat(32), frames.cutFrameAndDisplay(whole))
        assertEquals(whole.take(40), frames.cutFrameAndDisplay(whole.take(40)))
    }

    @Test
    fun aClosedLinkReadsAsNoData() {
        Helper.helperInputStream = ByteArrayInputStream(ByteArray(0))
        assertNull(BluetoothService().receiveData())
    }

    /** The reader sends these bytes; waits until the app has posted and acknowledged one frame. */
    private fun receive(vararg bytes: ByteArray) {
        thread.start()
        bytes.forEach { reader.write(it) }
        Host.waitFor { answers.size == 1 && written.size() == Host.frame("06").size }
    }

    @Test
    fun aWholeFrameIsPostedAndAcknowledged() {
        val frame = Host.frame("010A0924FD")
        receive(frame.copyOf(5), frame.copyOfRange(5, frame.size))
        assertEquals(listOf(hex(frame)), answers)
        assertEquals(hex(Host.frame("06")), hex(written.toByteArray()))
    }

    @Test
    fun badCrcAndControlFramesAreDroppedWithoutAck() {
        val altered = Host.frame("010A0924FD").also { it[2] = (it[2] + 1).toByte() }
        receive(altered, Host.frame("06"), Host.frame("09"), Host.frame("0103070000"))
        assertEquals(listOf(hex(Host.frame("0103070000"))), answers)
        assertEquals(hex(Host.frame("06")), hex(written.toByteArray()))
    }
}
