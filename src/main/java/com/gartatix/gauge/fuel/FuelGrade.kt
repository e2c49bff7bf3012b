/*
 * Fuel grades with nominal RON and ethanol fraction; only E85 has a nonzero fraction, 0.85.
 */
package com.gartatix.gauge.fuel

enum class FuelGrade(val ronNominal: Int, val ethanolNominal: Double) {
    AI92(92, 0.0),
    AI95(95, 0.0),
    AI98(98, 0.0),
    E85(105, 0.85),
}
