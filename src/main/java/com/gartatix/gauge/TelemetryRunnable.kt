package com.gartatix.gauge

class TelemetryRunnable(
    val activity: MainActivity,
    val firstValue: Double,
    val pair: Pair<*, *>,
    val secondValue: Double,
    val thirdValue: Double,
    val fourthValue: Double,
    val fifthValue: Double,
    val sixthValue: Double
) : Runnable {
    override fun run() {
        MainActivity.showTelemetry(
            this.activity,
            this.firstValue,
            this.pair,
            this.secondValue,
            this.thirdValue,
            this.fourthValue,
            this.fifthValue,
            this.sixthValue
        )
    }
}
