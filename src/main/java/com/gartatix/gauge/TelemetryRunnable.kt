/*
 * Holds one telemetry sample and on run hands it unchanged, in constructor order, to
 * MainActivity.showTelemetry. The numeric readings are fixed at construction.
 */
package com.gartatix.gauge

class TelemetryRunnable(
    val activity: MainActivity,
    val rpm: Double,
    val gear: Pair<*, *>,
    val speed: Double,
    val coolant: Double,
    val oil: Double,
    val gearbox: Double,
    val battery: Double
) : Runnable {
    override fun run() {
        MainActivity.showTelemetry(
            activity,
            rpm,
            gear,
            speed,
            coolant,
            oil,
            gearbox,
            battery
        )
    }
}
