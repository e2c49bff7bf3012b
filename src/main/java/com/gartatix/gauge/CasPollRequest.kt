/*
 * Polls the wrapped IsoTp with the constant 150L and returns its reply, null included.
 */
package com.gartatix.gauge

import com.gartatix.gauge.diag.IsoTp

class CasPollRequest(
    private val cas: IsoTp
) : () -> ByteArray? {
    override operator fun invoke(): ByteArray? = cas.request(byteArrayOf(), 150L)
}
