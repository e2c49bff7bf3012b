/*
 * Fuel tuning values with defaults; the default retard, adapt and misfire weights 0.45, 0.35 and
 * 0.20 sum to 1.0, and greenMin 75 sits above yellowMin 50.
 */
package com.gartatix.gauge.fuel

data class FuelConfig(
    val baselineRetardDeg: Double = 1.0,
    val baselineAdaptShift: Double = 0.0,
    val grade: FuelGrade = FuelGrade.AI98,
    val wRetard: Double = 0.45,
    val wAdapt: Double = 0.35,
    val wMisfire: Double = 0.20,
    val retardFullPenaltyDeg: Double = 8.0,
    val adaptFullPenaltyDeg: Double = 5.0,
    val misfireFullPenalty: Double = 1.0,
    val greenMin: Int = 75,
    val yellowMin: Int = 50,
    val loadGatePct: Double = 35.0,
    val warmGateC: Double = 70.0,
    val learnSeedSamples: Int = 40,
    val refuelDeltaL: Double = 5.0,
)
