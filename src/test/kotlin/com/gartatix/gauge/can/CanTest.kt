/*
 * Checks the CAN decoder on single frames and SlcanTransport in both directions over a fake port:
 * incoming text chunks become frames, and init, send and close write fixed command text.
 */
package com.gartatix.gauge.can

import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CanTest {
    private val dec = CanDecoder()

    private fun frame(id: Int, vararg b: Int) = CanFrame(id, ByteArray(b.size) { b[it].toByte() })

    @Test
    fun decoderReadsBothByteOrdersSignScaleAndOffset() {
        // little-endian, bytes 4..5, x0.25
        assertEquals(2000.0, dec.decode(frame(0x0AA, 0, 0, 0, 0, 0x40, 0x1F, 0, 0))["EngineSpeed"]!!, 0.0)
        // Motorola from bit 23: byte 2 then byte 3, most significant first
        assertEquals(0x1234 * 0.0160934, dec.decode(frame(0x1A1, 0, 0, 0x12, 0x34, 0, 0, 0, 0))["SpeedKmh_1A1"]!!, 1e-9)
        // 12-bit signed: all ones is -1
        assertEquals(-0.103, dec.decode(frame(0x1A0, 0xFF, 0x0F, 0, 0, 0, 0, 0, 0))["VehicleSpeed"]!!, 1e-9)
        // offset after scale
        assertEquals(90.0, dec.decode(frame(0x1D0, 0x8A, 0, 0, 0, 0, 0, 0, 0))["TEMP_ENG"]!!, 0.0)
    }

    @Test
    fun shortFrameReadsMissingBitsAsZeroAndUnknownIdGivesNothing() {
        assertEquals(16.0, dec.decode(frame(0x0AA, 0, 0, 0, 0, 0x40))["EngineSpeed"]!!, 0.0)
        assertTrue(dec.decode(frame(0x7FF, 1, 2, 3)).isEmpty())
    }

    /**
     * Records writes as text and never returns bytes from read, so only chunks fed through onBytes
     * produce frames.
     */
    private class Port : UsbSerialPort {
        val written = StringBuilder()
        override fun open(connection: android.hardware.usb.UsbDeviceConnection) {}
        override fun close() {}
        override fun read(dest: ByteArray, timeout: Int) = 0
        override fun write(src: ByteArray, timeout: Int) { written.append(String(src)) }
    }

    private fun parse(n: Int, vararg chunks: String): List<CanFrame> = runBlocking {
        val t = SlcanTransport(Port())
        // Subscribes undispatched before any chunk is fed, then collects exactly n frames or fails
        // after 2 s.
        val got = async(start = CoroutineStart.UNDISPATCHED) { t.frames.take(n).toList() }
        for (c in chunks) t.onBytes(c.toByteArray(), c.length)
        withTimeout(2000) { got.await() }
    }

    @Test
    fun slcanParsesGoodLinesAndSkipsTheRest() {
        // The chunks end mid-line, so lines must be joined across calls; only two lines yield
        // frames.
        val f = parse(2, "z\rt1A", "\rtXYZ2AABB\rT1234567811\rt12", "3111\r", "t7FF0\r")
        assertEquals(listOf(0x123, 0x7FF), f.map { it.id })
        assertEquals(listOf(0x11.toByte()), f[0].data.toList())
        assertEquals(0, f[1].data.size)
    }

    @Test
    fun slcanOpensTheChannelAndSendsStandardFrames() {
        val p = Port()
        val t = SlcanTransport(p)
        t.init()
        t.send(0x8E1, byteArrayOf(0x02, 0x10, 0xFF.toByte()))
        t.close()
        // Compared as one string, so the command order is fixed.
        assertEquals("C\rS6\rO\rt0E13021 0FF\rC\r".replace(" ", ""), p.written.toString())
    }
}
