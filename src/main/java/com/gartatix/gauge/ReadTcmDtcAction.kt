package com.gartatix.gauge

import com.gartatix.gauge.diag.Profiles

class ReadTcmDtcAction(
    private val mainActivity: MainActivity
) : () -> String {
    override operator fun invoke(): String {
        this.mainActivity.setupUds(Profiles.JEEP_TCM)
        var u = this.mainActivity.uds
        u!!.session(3)
        var u2 = this.mainActivity.uds
        return "" + this.mainActivity.hex(u2!!.readDtc())
    }
}
