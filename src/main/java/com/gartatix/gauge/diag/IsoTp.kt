package com.gartatix.gauge.diag

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * ISO-TP (ISO 15765-2) ze wskazaniem modułu docelowego (Module: CAN-IDs + opcjonalny
 * routing byte). Obsługuje ramki pojedyncze i wielopakietowe.
 */
class IsoTp(private val link: CanLink, private val m: Module, private val pad: Int = 0xCC) {
    /**
     * Shared by every instance, so only one request is on the bus at a time.
     */
    companion object { val busLock = ReentrantLock() }   // serializuje komendy na całej magistrali
    private val rx = LinkedBlockingQueue<ByteArray>()
    private val off = if (m.addr >= 0) 1 else 0    // 1 = routing byte przed PCI

    /** Wołane przez handler ramek z transportu (pomija ramki nie dla tego modułu). */
    fun onCanFrame(id: Int, data: ByteArray) { if (id == m.rxId) rx.offer(data) }

    /** Wysyła payload i zwraca odpowiedź (ISO-TP), `null` przy timeout. */
    fun request(payload: ByteArray, timeoutMs: Long = 1000L): ByteArray? = busLock.withLock {
        // Clearing drops late replies to an earlier request that would otherwise be read as this
        // answer.
        rx.clear()
        sendPayload(payload)
        var r = recvPayload(timeoutMs)
        // A negative reply with code 0x78 (response pending) announces the real answer, which the
        // ECU sends, or announces again, within P2* (5 s).
        while (r != null && r.size >= 3 && (r[0].toInt() and 0xFF) == 0x7F && (r[2].toInt() and 0xFF) == 0x78)
            r = recvPayload(5000L)
        r
    }

    private fun blank(): ByteArray = ByteArray(8) { pad.toByte() }.also {
        if (m.addr >= 0) it[0] = m.addr.toByte()
    }

    private fun sendPayload(p: ByteArray) {
        // A single frame holds 7 bytes, or 6 when a routing byte is used.
        if (p.size <= 7 - off) {                                 // single frame
            val f = blank(); f[off] = p.size.toByte()
            p.copyInto(f, off + 1); link.sendFrame(m.txId, f, m.ext); return
        }
        // first frame
        val ff = blank()
        // The length has 12 bits, so payloads up to 4095 bytes fit.
        ff[off] = (0x10 or ((p.size shr 8) and 0x0F)).toByte()
        ff[off + 1] = (p.size and 0xFF).toByte()
        // With off 0, a 20-byte payload sends 6 bytes here, then two consecutive frames of 7.
        p.copyInto(ff, off + 2, 0, 6 - off)
        link.sendFrame(m.txId, ff, m.ext)
        // Any frame on rx counts as flow control; its block size and STmin are not read.
        if (rx.poll(1000, TimeUnit.MILLISECONDS) == null) return   // brak Flow Control
        var idx = 6 - off; var sn = 1
        while (idx < p.size) {                                   // consecutive frames
            // The sequence number starts at 1 and wraps after 15 to 0.
            val cf = blank(); cf[off] = (0x20 or (sn and 0x0F)).toByte()
            val n = minOf(7 - off, p.size - idx)
            p.copyInto(cf, off + 1, idx, idx + n)
            link.sendFrame(m.txId, cf, m.ext)
            idx += n; sn++
        }
    }

    private fun recvPayload(timeoutMs: Long): ByteArray? {
        val f0 = rx.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return null
        if (f0.size < off + 1) return null
        // A high nibble of 0 marks a single frame and 1 a first frame; anything else gives null.
        return when (f0[off].toInt() and 0xF0) {
            0x00 -> {
                val len = f0[off].toInt() and 0x0F
                if (off + 1 + len > f0.size) return null
                f0.copyOfRange(off + 1, off + 1 + len)
            }
            0x10 -> {
                if (f0.size < off + 2) return null
                val total = ((f0[off].toInt() and 0x0F) shl 8) or (f0[off + 1].toInt() and 0xFF)
                val out = ByteArray(total)
                val firstN = minOf(6 - off, total)
                if (off + 2 + firstN > f0.size) return null
                f0.copyInto(out, 0, off + 2, off + 2 + firstN); var got = firstN
                // Flow Control: CTS, block size 0 (no further flow control) and STmin 0.
                val fc = blank(); fc[off] = 0x30.toByte(); fc[off + 1] = 0; fc[off + 2] = 0
                // A functional OBD request (0x7DF) is answered by one ECU, whose physical request
                // ID is its answer ID less 8; the flow control goes there.
                link.sendFrame(if (m.txId == 0x7DF) m.rxId - 8 else m.txId, fc, m.ext)
                while (got < total) {
                    // Sequence numbers are not checked; frames are appended in arrival order.
                    val cf = rx.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return null
                    val n = minOf(7 - off, total - got)
                    if (off + 1 + n > cf.size) return null
                    cf.copyInto(out, got, off + 1, off + 1 + n); got += n
                }
                out
            }
            else -> null
        }
    }
}
