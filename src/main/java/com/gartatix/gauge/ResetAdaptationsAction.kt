package com.gartatix.gauge

import com.gartatix.gauge.diag.Profiles

class ResetAdaptationsAction(
    private val mainActivity: MainActivity
) : () -> String {
    override operator fun invoke(): String {
        this.mainActivity.setupUds(Profiles.BMW_EGS)
        var isotp = this.mainActivity.isotp
        var resp = isotp!!.request(byteArrayOf(), 2000L)
        if (resp == null) {
            resp = ByteArray(0)
        }
        return "" + this.mainActivity.hex(resp)
    }
}
