/*
 * Immutable value record tying a flag code to its subsystem, severity and texts.
 */
package com.gartatix.gauge.health

data class HealthFlag(val code: String, val subsystem: HealthSubsystem, val severity: FlagSeverity, val text: String, val probableCause: String, val action: String)
