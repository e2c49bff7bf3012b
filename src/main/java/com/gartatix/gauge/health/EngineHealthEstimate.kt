/*
 * Carries one assessment result: score, zone, status, confidence, sub-scores and flags.
 */
package com.gartatix.gauge.health

import com.gartatix.gauge.monitor.Zone

data class EngineHealthEstimate(
    val score: Int,
    val zone: Zone,
    val status: HealthStatus,
    val confidence: Double,
    val subScores: List<SubScore>,
    val flags: List<HealthFlag>,
)
