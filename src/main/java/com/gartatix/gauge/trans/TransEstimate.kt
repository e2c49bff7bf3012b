/*
 * Scored transmission assessment carrying the oil temperature and slip readings it reflects.
 */
package com.gartatix.gauge.trans

data class TransEstimate(
    val score: Int,
    val zone: TZone,
    val status: TransStatus,
    val confidence: Double,
    val oilTempC: Double,
    val tccSlipRpm: Double,
    val flags: List<TransFlag>,
)
