/*
 * Reads trouble codes in this order: set the profile, open session 3, then hex-dump readDtc's
 * reply.
 */
package com.gartatix.gauge

import com.gartatix.gauge.diag.Profiles

class ReadTcmDtcAction(
    private val mainActivity: MainActivity
) : () -> String {
    override operator fun invoke(): String {
        mainActivity.setupUds(Profiles.JEEP_TCM)
        mainActivity.uds!!.session(3)
        return "" + mainActivity.hex(mainActivity.uds!!.readDtc())
    }
}
