/*
 * Polls the wrapped IsoTp with the constant 120L and returns its reply, null included.
 */
package com.gartatix.gauge

import com.gartatix.gauge.diag.IsoTp

class EgsPollRequest(
    private val egs: IsoTp
) : () -> ByteArray? {
    override operator fun invoke(): ByteArray? = egs.request(byteArrayOf(), 120L)
}
