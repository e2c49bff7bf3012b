/*
 * Carries one round of poll results and the DSC and EGS links. On run it hands them unchanged, in
 * constructor order, to MainActivity.applyPollResults. The collections are star-projected, so
 * their element types are checked only by the receiver.
 */
package com.gartatix.gauge

import com.gartatix.gauge.diag.IsoTp
import org.json.JSONObject

class PollResultsRunnable(
    val activity: MainActivity,
    val answers: HashMap<*, *>,
    val dscValues: List<*>,
    val silent: List<*>,
    val dsc: IsoTp,
    val snapshot: JSONObject,
    val answered: Set<*>,
    val times: HashMap<*, *>,
    val egs: IsoTp
) : Runnable {
    override fun run() {
        MainActivity.applyPollResults(
            activity,
            answers,
            dscValues,
            silent,
            dsc,
            snapshot,
            answered,
            times,
            egs
        )
    }
}
