/*
 * Holds one set of fuel, health and transmission estimates plus refuel and logging flags. On run
 * it hands them unchanged, in constructor order, to MainActivity.showEstimates together with the
 * activity. The number and flag fields are fixed at construction, while the three estimate objects
 * are held by reference.
 */
package com.gartatix.gauge

import com.gartatix.gauge.fuel.FuelEstimate
import com.gartatix.gauge.health.EngineHealthEstimate
import com.gartatix.gauge.trans.TransEstimate

class EstimatesRunnable(
    val activity: MainActivity,
    val fuelEstimate: FuelEstimate,
    val healthEstimate: EngineHealthEstimate,
    val transEstimate: TransEstimate,
    val transferDose: Double,
    val refuels: Int,
    val refuelPending: Boolean,
    val refuelClosed: Boolean,
    val lastRefuelScore: Int,
    val atfHot: Boolean,
    val thermalLogged: Boolean,
    val checkupLogged: Boolean,
    val incident: Boolean
) : Runnable {
    /**
     * Several Booleans sit side by side here, so the order must match showEstimates' parameters
     * exactly; a swap would still compile.
     */
    override fun run() {
        MainActivity.showEstimates(
            activity,
            fuelEstimate,
            healthEstimate,
            transEstimate,
            transferDose,
            refuels,
            refuelPending,
            refuelClosed,
            lastRefuelScore,
            atfHot,
            thermalLogged,
            checkupLogged,
            incident
        )
    }
}
