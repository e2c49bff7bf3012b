package com.gartatix.gauge

import com.gartatix.gauge.diag.Profiles

class ReadTcmDidAction(
    private val mainActivity: MainActivity,
    private val d: Int
) : () -> String {
    override operator fun invoke(): String {
        this.mainActivity.setupUds(Profiles.JEEP_TCM)
        var u = this.mainActivity.uds
        u!!.session(3)
        var u2 = this.mainActivity.uds
        return String.format("DID %04X = ", this.d) + this.mainActivity.hex(u2!!.readDid(this.d))
    }
}
