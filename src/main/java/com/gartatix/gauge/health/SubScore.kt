/*
 * Value record pairing one subsystem with an integer score, a Zone and a confidence.
 */
package com.gartatix.gauge.health

import com.gartatix.gauge.monitor.Zone

data class SubScore(val subsystem: HealthSubsystem, val score: Int, val zone: Zone, val confidence: Double)
