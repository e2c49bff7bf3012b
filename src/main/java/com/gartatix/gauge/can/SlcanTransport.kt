/*
 * Bridges a USB serial slcan adapter: init resets it to 500 kbps, onBytes gathers received bytes
 * into CR-terminated lines, parseLine turns standard 't' lines into CanFrame on the frames flow,
 * and send writes frames in the same text form.
 */
package com.gartatix.gauge.can

import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** slcan (LAWICEL ASCII), linie zakończone CR. */
class SlcanTransport(private val port: UsbSerialPort) {

    private val _frames = MutableSharedFlow<CanFrame>(extraBufferCapacity = 2048)
    val frames: SharedFlow<CanFrame> = _frames
    private val rxBuf = StringBuilder()

    fun init() {
        fun w(cmd: String) = port.write(cmd.toByteArray(Charsets.UTF_8), 100)
        w("C\r")   // close
        w("S6\r")  // 500 kbps
        w("O\r")   // open
    }

    fun close() { port.write("C\r".toByteArray(Charsets.UTF_8), 100) }

    fun onBytes(buf: ByteArray, len: Int) {
        for (i in 0 until len) {
            val ch = buf[i].toInt().toChar()
            if (ch == '\r') {
                parseLine(rxBuf.toString())
                rxBuf.setLength(0)
            } else if (rxBuf.length < 64) {
                rxBuf.append(ch)
            }
        }
    }

    /** Tylko format standardowy: t IIIL DDDD… (pozostałe linie są pomijane). */
    private fun parseLine(s: String) {
        if (s.isEmpty() || s[0] != 't') return
        try {
            // E.g. t1233AABBCC gives ID 0x123 and 3 bytes AA BB CC; short or non-hex lines throw
            // and are dropped.
            val id = s.substring(1, 4).toInt(16)
            val n = s.substring(4, 5).toInt(16)
            val d = ByteArray(n)
            for (j in 0 until n) d[j] = s.substring(5 + j * 2, 7 + j * 2).toInt(16).toByte()
            // If the 2048-frame buffer is full for a slow subscriber, tryEmit returns false and
            // the frame is lost.
            _frames.tryEmit(CanFrame(id, d))
        } catch (_: Exception) { /* zła linia — pomiń */ }
    }

    /** Wysyła ramkę standardową (11-bit ID). */
    fun send(id: Int, data: ByteArray) {
        val sb = StringBuilder("t")
        sb.append("%03X".format(id and 0x7FF))
        sb.append(data.size.toString(16))
        for (b in data) sb.append("%02X".format(b.toInt() and 0xFF))
        sb.append('\r')
        port.write(sb.toString().toByteArray(Charsets.UTF_8), 100)
    }
}
