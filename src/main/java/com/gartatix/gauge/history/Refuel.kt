/*
 * Holds one closed refuel row as read by recentRefuels.
 */
package com.gartatix.gauge.history

data class Refuel(val ts: Long, val lat: Double, val lon: Double, val liters: Double, val score: Int)
