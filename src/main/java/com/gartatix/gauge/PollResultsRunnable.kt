package com.gartatix.gauge

import com.gartatix.gauge.diag.IsoTp
import org.json.JSONObject

class PollResultsRunnable(
    val activity: MainActivity,
    val map: HashMap<*, *>,
    val list: List<*>,
    val otherList: List<*>,
    val isoTp: IsoTp,
    val json: JSONObject,
    val set: Set<*>,
    val otherMap: HashMap<*, *>,
    val otherIsoTp: IsoTp
) : Runnable {
    override fun run() {
        MainActivity.applyPollResults(
            this.activity,
            this.map,
            this.list,
            this.otherList,
            this.isoTp,
            this.json,
            this.set,
            this.otherMap,
            this.otherIsoTp
        )
    }
}
