/*
 * Turns CAN frames into named values: signals of one chassis are grouped by message ID at
 * construction, decode picks a group by frame ID, and value extracts raw bits, sign-extends and
 * applies scale and offset.
 */
package com.gartatix.gauge.can

class CanDecoder(private val chassis: String = "E8X") {
    private val byMsg = CanSignals.ALL.filter { it.chassis == chassis }.groupBy { it.msg }

    private fun raw(d: ByteArray, start: Int, len: Int, little: Boolean): Long {
        var v = 0L
        if (little) {
            for (i in 0 until len) {
                val pos = start + i
                val bi = pos / 8
                if (bi < d.size) v = v or ((((d[bi].toInt() ushr (pos % 8)) and 1)).toLong() shl i)
            }
        } else {
            var bit = start
            for (i in 0 until len) {
                val bi = bit / 8
                val b = if (bi < d.size) ((d[bi].toInt() ushr (bit % 8)) and 1).toLong() else 0L
                v = (v shl 1) or b
                // From bit 0 of a byte it jumps to bit 7 of the next, e.g. 8 to 23.
                bit = if (bit % 8 == 0) bit + 15 else bit - 1   // Motorola: byte MSB-first
            }
        }
        return v
    }

    private fun signExtend(v: Long, len: Int): Long {
        val m = 1L shl (len - 1)
        // E.g. len 8, v 0xFF: bit 0x80 is set, so 255 - 256 = -1.
        return if ((v and m) != 0L) v - (1L shl len) else v
    }

    fun value(s: CanSignals.Sig, d: ByteArray): Double {
        var r = raw(d, s.start, s.len, s.little)
        if (s.signed) r = signExtend(r, s.len)
        return r * s.scale + s.offset
    }

    fun decode(f: CanFrame): Map<String, Double> =
        byMsg[f.id]?.associate { it.name to value(it, f.data) } ?: emptyMap()
}
