/*
 * Sends UDS services over IsoTp as byte frames built from int arguments, throwing on timeout or a
 * 0x7F negative reply; service methods add their service ID and big-endian parameters, then go
 * through req.
 */
package com.gartatix.gauge.diag

/** Thin UDS helpers over IsoTp. Raise Nrc on negative response. */
class Uds(private val tp: IsoTp) {
    class Nrc(val service: Int, val code: Int) :
        Exception("UDS NRC 0x%02X on svc 0x%02X".format(code, service))

    private fun req(vararg b: Int): ByteArray {
        val r = tp.request(ByteArray(b.size) { b[it].toByte() })
            ?: throw Exception("UDS timeout")
        /**
         * A negative reply holds 0x7F, the rejected service and the code; replies under three
         * bytes pass through.
         */
        if (r.size >= 3 && (r[0].toInt() and 0xff) == 0x7F)
            throw Nrc(r[1].toInt() and 0xff, r[2].toInt() and 0xff)
        return r
    }

    fun session(type: Int) = req(0x10, type)
    fun readDid(did: Int): ByteArray {
        val r = req(0x22, (did shr 8) and 0xff, did and 0xff)
        // Drops the response ID and the two echoed DID bytes, so a three-byte reply yields empty
        // data.
        return if (r.size >= 3) r.copyOfRange(3, r.size) else ByteArray(0)
    }
    fun readDtc(mask: Int = 0xff) = req(0x19, 0x02, mask)          // byStatusMask
    fun clearDtc() = req(0x14, 0xff, 0xff, 0xff)
    fun routine(sub: Int, routineId: Int, vararg data: Int) =
        req(0x31, sub, (routineId shr 8) and 0xff, routineId and 0xff, *data)
    fun securitySeed(level: Int) = req(0x27, level)
    fun securityKey(level: Int, key: ByteArray): ByteArray? {
        // The key goes out with sub-function level + 1 (seed level 1 gives 2), and the reply is
        // returned raw, null on timeout.
        val tail = ByteArray(2 + key.size); tail[0] = 0x27; tail[1] = (level + 1).toByte()
        System.arraycopy(key, 0, tail, 2, key.size)
        return tp.request(tail)
    }
    fun writeDid(did: Int, data: ByteArray) =
        req(0x2E, (did shr 8) and 0xff, did and 0xff, *data.map { it.toInt() and 0xff }.toIntArray())
}
