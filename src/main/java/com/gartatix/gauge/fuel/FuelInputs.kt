package com.gartatix.gauge.fuel

/**
 * One sample of live engine data used by the fuel quality estimator.
 *
 * Unavailable channels use [Double.NaN]; consumers skip them. Never fabricate a value.
 */
data class FuelInputs(
    val knockRetardDeg: Double,     // ignition retard [°]; NaN = n/a
    val knockAdaptShift: Double,    // knock adaptation shift [°]; NaN = n/a
    val misfireRate: Double,        // misfire rate; NaN = n/a
    val ltftPct: Double,            // long-term fuel trim [%]; NaN = n/a
    val stftPct: Double,            // short-term fuel trim [%]; NaN = n/a
    val ethanolPct: Double,         // ethanol content [%]; NaN = n/a (LTFT-derived fallback in FuelQuality)
    val fuelLevelL: Double,         // tank level [L]; NaN = n/a
    val engineLoadPct: Double,      // [%]; NaN = n/a
    val rpm: Double,                // [1/min]; NaN = n/a
    val coolantC: Double,           // [°C]; NaN = n/a
)
