/*
 * Tests the ISO-TP transport and the UDS client against a simulated module. Ecu plays the CAN
 * link. It records each frame that IsoTp sends and, inside the same sendFrame call, feeds the
 * frames that its answer lambda gives back into that IsoTp through onCanFrame on the module's
 * rxId. So the answer is already delivered before request goes on to wait. Each test checks the
 * payload that request returns and the exact bytes that went out, including padding, routing byte
 * and flow control.
 */
package com.gartatix.gauge.diag

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class DiagTest {
    /**
     * Turns ints into a byte array keeping the low 8 bits of each, so 0xCC and 0xF1 can be written
     * without casts.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** A module on the other end: answers each frame it gets with the frames that `answer` gives. */
    private class Ecu(val m: Module, val answer: (ByteArray) -> List<ByteArray>) : CanLink {
        /**
         * The IsoTp under test is built on this object as its link, so every frame it sends lands
         * in sendFrame below and every answer goes back into it.
         */
        val tp = IsoTp(this, m)
        val sent = ArrayList<ByteArray>()
        override fun sendFrame(id: Int, data: ByteArray, ext: Boolean) {
            // Every frame sent for a module must use that module's txId; a frame to any other id
            // fails the test here.
            assertEquals(m.txId, id)
            sent += data
            // Answers are fed on the module's rxId, as a real module would send them.
            for (f in answer(data)) tp.onCanFrame(m.rxId, f)
        }
    }

    private val tcm = Module("TCM", 0x7E1, 0x7E9)
    /**
     * The addr 0x18 makes every sent frame start with that routing byte, and answers from this
     * module start with 0xF1.
     */
    private val egs = Module("EGS", 0x6F1, 0x618, addr = 0x18)

    @Test
    fun singleFrameEachWayWithAndWithoutRoutingByte() {
        // The answer carries 0xAA after the two payload bytes, so the test shows that request
        // takes only the length the PCI byte 0x02 gives and drops the rest.
        val plain = Ecu(tcm) { listOf(b(0x02, 0x50, 0x03, 0xAA)) }
        assertArrayEquals(b(0x50, 0x03), plain.tp.request(b(0x10, 0x03)))
        // A single frame is PCI 0x02, the two request bytes, then 0xCC padding up to 8 bytes.
        assertArrayEquals(b(0x02, 0x10, 0x03, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC), plain.sent[0])

        // Here the answer's leading 0xF1 routing byte must be stripped before the PCI is read.
        val routed = Ecu(egs) { listOf(b(0xF1, 0x02, 0x50, 0x03)) }
        assertArrayEquals(b(0x50, 0x03), routed.tp.request(b(0x10, 0x03)))
        // With the routing byte in front, the padding shrinks by one, so the frame is still 8
        // bytes.
        assertArrayEquals(b(0x18, 0x02, 0x10, 0x03, 0xCC, 0xCC, 0xCC, 0xCC), routed.sent[0])
    }

    @Test
    fun multiFrameSendWaitsForFlowControl() {
        // Byte 1 is the PCI, because byte 0 is the routing byte. A first frame (high nibble 1)
        // gets a flow control 30 00 00 back, and consecutive frame 0x21 gets a single-frame
        // positive answer 01 6E.
        val ecu = Ecu(egs) { f -> if (f[1].toInt() and 0xF0 == 0x10) listOf(b(0xF1, 0x30, 0, 0)) else if (f[1].toInt() == 0x21) listOf(b(0xF1, 0x01, 0x6E)) else emptyList() }
        // With the routing byte, a single frame carries at most 6 payload bytes, so this 8-byte
        // request must go out as a first frame and a consecutive frame.
        assertArrayEquals(b(0x6E), ecu.tp.request(ByteArray(8) { (it + 1).toByte() }))
        // The first frame holds 0x10 0x08 for a total length of 8, then the first 5 payload bytes.
        assertArrayEquals(b(0x18, 0x10, 0x08, 1, 2, 3, 4, 5), ecu.sent[0])
        // Consecutive frame 1 carries the last 3 bytes (5 + 3 = 8), padded with 0xCC.
        assertArrayEquals(b(0x18, 0x21, 6, 7, 8, 0xCC, 0xCC, 0xCC), ecu.sent[1])
    }

    @Test
    fun multiFrameReceiveSendsFlowControlAndJoinsFrames() {
        // The request 22 F1 90 goes out with PCI 0x03, which triggers a first frame of total
        // length 9 holding 6 bytes. The tester's flow control (0x30) then triggers the consecutive
        // frame with the remaining 3 bytes.
        val ecu = Ecu(tcm) { f ->
            when (f[0].toInt()) {
                0x03 -> listOf(b(0x10, 0x09, 1, 2, 3, 4, 5, 6))
                0x30 -> listOf(b(0x21, 7, 8, 9, 0xCC, 0xCC, 0xCC, 0xCC))
                else -> emptyList()
            }
        }
        // The joined answer stops at 9 bytes, so the consecutive frame's 0xCC padding is cut off
        // by the announced length.
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 9), ecu.tp.request(b(0x22, 0xF1, 0x90)))
        assertArrayEquals(b(0x30, 0, 0, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC), ecu.sent[1])   // no block limit, no gap
    }

    @Test
    fun functionalRequestSendsFlowControlToTheAnsweringEcu() {
        val ids = ArrayList<Int>()
        // lateinit because the link needs tp to feed answers back, but tp needs the link in its
        // constructor.
        lateinit var tp: IsoTp
        tp = IsoTp(object : CanLink {
            override fun sendFrame(id: Int, data: ByteArray, ext: Boolean) {
                ids += id
                // The functional request 09 02 goes to 0x7DF, and the answer comes from 0x7E8 as a
                // first frame announcing 9 bytes.
                if (id == 0x7DF && data[0].toInt() == 0x02) tp.onCanFrame(0x7E8, b(0x10, 0x09, 0x49, 0x02, 1, 2, 3, 4))
                // The rest of the answer is sent only when flow control arrives on 0x7E0, the
                // physical request id paired with the answering 0x7E8.
                if (id == 0x7E0) tp.onCanFrame(0x7E8, b(0x21, 5, 6, 7))
            }
        }, Profiles.OBD_FUNCTIONAL)
        assertArrayEquals(b(0x49, 0x02, 1, 2, 3, 4, 5, 6, 7), tp.request(b(0x09, 0x02), 100))
        // The second id shows that flow control went to the answering ECU's request id, not to the
        // functional 0x7DF.
        assertEquals(listOf(0x7DF, 0x7E0), ids)
    }

    @Test
    fun silenceAndFramesForOtherModulesTimeOut() {
        val ecu = Ecu(tcm) { emptyList() }
        // A frame from 0x7E8 is not tcm's rxId 0x7E9, so it must not be taken as the answer. With
        // the module silent, request returns null.
        ecu.tp.onCanFrame(0x7E8, b(0x01, 0x50))
        assertNull(ecu.tp.request(b(0x10, 0x03), 50))
    }

    @Test
    fun udsAnswersNegativeAnswersAndTimeouts() {
        var reply: ByteArray? = null
        // Answers with whatever reply holds at the time, or with nothing when it is null, so one
        // Ecu serves every case below.
        val ecu = Ecu(tcm) { listOfNotNull(reply) }
        val uds = Uds(ecu.tp)

        // A positive answer is 0x62 (0x22 + 0x40), then the DID echo F1 90, then data; readDid
        // returns only the data 41 42.
        reply = b(0x05, 0x62, 0xF1, 0x90, 0x41, 0x42)
        assertArrayEquals(b(0x41, 0x42), uds.readDid(0xF190))
        assertArrayEquals(b(0x03, 0x22, 0xF1, 0x90), ecu.sent.last().copyOf(4))
        // A positive answer with no DID or data gives an empty array rather than an error.
        reply = b(0x01, 0x62)
        assertEquals(0, uds.readDid(0xF190).size)

        // A negative answer 7F 22 31 is raised as Nrc carrying the rejected service and the code.
        reply = b(0x03, 0x7F, 0x22, 0x31)
        try { uds.readDid(0x1234); fail() } catch (e: Uds.Nrc) {
            assertEquals(0x22, e.service); assertEquals(0x31, e.code)
            assertEquals("UDS NRC 0x31 on svc 0x22", e.message)
        }

        // 0x78 is the UDS response-pending code: the client keeps waiting and returns the next
        // answer, the positive 0x54 (0x14 + 0x40).
        val pending = Ecu(tcm) { listOf(b(0x03, 0x7F, 0x14, 0x78), b(0x01, 0x54)) }
        assertArrayEquals(b(0x54), Uds(pending.tp).clearDtc())

        // securityKey returns a negative answer as its raw bytes instead of throwing.
        reply = b(0x03, 0x7F, 0x27, 0x35)
        assertArrayEquals(b(0x7F, 0x27, 0x35), uds.securityKey(1, b(0xAB)))
        // Sending the key for level 1 uses subfunction 0x02, followed by the key byte.
        assertArrayEquals(b(0x03, 0x27, 0x02, 0xAB), ecu.sent.last().copyOf(4))

        // With no answer at all, session fails with the message "UDS timeout".
        reply = null
        try { uds.session(3); fail() } catch (e: Exception) { assertEquals("UDS timeout", e.message) }
    }
}
