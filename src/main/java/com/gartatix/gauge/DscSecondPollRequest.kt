/*
 * Polls the wrapped IsoTp with the constant 90L and returns its reply, null included.
 */
package com.gartatix.gauge

import com.gartatix.gauge.diag.IsoTp

class DscSecondPollRequest(
    private val dsc: IsoTp
) : () -> ByteArray? {
    override operator fun invoke(): ByteArray? = dsc.request(byteArrayOf(), 90L)
}
