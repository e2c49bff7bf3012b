/*
 * Holds a metric's value and the zone update classified it into.
 */
package com.gartatix.gauge.monitor

data class Reading(val value: Double, val zone: Zone)
