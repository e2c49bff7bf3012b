/*
 * Green, yellow and red bands used for a transmission estimate's zone.
 */
package com.gartatix.gauge.trans

enum class TZone { GREEN, YELLOW, RED }
