/*
 * Switches to the Profiles.BMW_EGS profile, sends one isotp request with the constant 2000L, and
 * hex-dumps the reply.
 */
package com.gartatix.gauge

import com.gartatix.gauge.diag.Profiles

class ResetAdaptationsAction(
    private val mainActivity: MainActivity
) : () -> String {
    override operator fun invoke(): String {
        mainActivity.setupUds(Profiles.BMW_EGS)
        // A null reply becomes an empty array, so hex always receives bytes.
        return "" + mainActivity.hex(mainActivity.isotp!!.request(byteArrayOf(), 2000L) ?: ByteArray(0))
    }
}
