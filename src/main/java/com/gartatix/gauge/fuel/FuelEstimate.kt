/*
 * Immutable value holding one estimate: score, RON, ethanol share, zone, status, confidence and
 * knock flag.
 */
package com.gartatix.gauge.fuel

import com.gartatix.gauge.monitor.Zone

data class FuelEstimate(
    val score: Int,
    val ronEst: Double,
    val ethanolPct: Double,
    val zone: Zone,
    val status: FuelStatus,
    val confidence: Double,
    val knockActive: Boolean,
)
