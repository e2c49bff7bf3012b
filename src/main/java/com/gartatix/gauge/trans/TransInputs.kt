package com.gartatix.gauge.trans

/** One tick of transmission telemetry. */
data class TransInputs(
    val oilTempC: Double,
    val tccSlipRpm: Double,
    val gearRatioActual: Double,
    val gearRatioNominal: Double,
    val adaptMaxAbs: Double,
    val rpm: Double,
    val vehicleSpeedKmh: Double,
    val gear: Int,
)
