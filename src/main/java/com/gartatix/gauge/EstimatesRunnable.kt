package com.gartatix.gauge

import com.gartatix.gauge.fuel.FuelEstimate
import com.gartatix.gauge.health.EngineHealthEstimate
import com.gartatix.gauge.trans.TransEstimate

class EstimatesRunnable(
    val activity: MainActivity,
    val fuelEstimate: FuelEstimate,
    val healthEstimate: EngineHealthEstimate,
    val transEstimate: TransEstimate,
    val doubleValue: Double,
    val intValue: Int,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val otherIntValue: Int,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean
) : Runnable {
    override fun run() {
        MainActivity.showEstimates(
            this.activity,
            this.fuelEstimate,
            this.healthEstimate,
            this.transEstimate,
            this.doubleValue,
            this.intValue,
            this.firstFlag,
            this.secondFlag,
            this.otherIntValue,
            this.thirdFlag,
            this.fourthFlag,
            this.fifthFlag,
            this.sixthFlag
        )
    }
}
