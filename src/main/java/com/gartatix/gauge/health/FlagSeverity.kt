/*
 * Ranks flag severity by declaration order, from INFO through WARN to CRITICAL.
 */
package com.gartatix.gauge.health

enum class FlagSeverity { INFO, WARN, CRITICAL }
