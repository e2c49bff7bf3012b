/*
 * Severity bands; zoneOf returns GREEN for any metric lacking thresholds.
 */
package com.gartatix.gauge.monitor

enum class Zone { GREEN, YELLOW, RED }
