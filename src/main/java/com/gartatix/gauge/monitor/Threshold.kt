package com.gartatix.gauge.monitor

/** [greenMax]/[yellowMax] bound the green and yellow bands; beyond is red (inverted when [lowBad]). */
data class Threshold(val greenMax: Double, val yellowMax: Double, val lowBad: Boolean = false)
