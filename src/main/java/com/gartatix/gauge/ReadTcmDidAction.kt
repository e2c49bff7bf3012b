/*
 * Reads one DID after switching to the Profiles.JEEP_TCM profile and session 3, and returns a
 * labelled hex dump.
 */
package com.gartatix.gauge

import com.gartatix.gauge.diag.Profiles

class ReadTcmDidAction(
    private val mainActivity: MainActivity,
    private val did: Int
) : () -> String {
    override operator fun invoke(): String {
        mainActivity.setupUds(Profiles.JEEP_TCM)
        mainActivity.uds!!.session(3)
        // DID 0x1A2 is labelled "DID 01A2 = ". uds!! throws if setupUds left uds null.
        return String.format("DID %04X = ", did) + mainActivity.hex(mainActivity.uds!!.readDid(did))
    }
}
