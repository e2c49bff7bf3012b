package com.gartatix.gauge.monitor

import android.media.AudioManager
import android.media.ToneGenerator
import com.gartatix.gauge.can.CanDecoder
import com.gartatix.gauge.can.CanFrame
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Thresholds per metric (green up-to, yellow up-to, beyond = red; inverted when lowBad). */
val THRESHOLDS = mapOf(
    "EngineSpeed"  to Threshold(6500.0, 6800.0),
    "TEMP_ENG"     to Threshold(105.0, 115.0),
    "OilTemp"      to Threshold(120.0, 135.0),
    "OilPressure"  to Threshold(2.0, 1.0, lowBad = true),   // low values are bad
    "Boost"        to Threshold(1.4, 1.6),
    "IAT"          to Threshold(50.0, 65.0),
    "EGT"          to Threshold(900.0, 950.0),
    "KnockRetard"  to Threshold(3.0, 6.0),
)

/**
 * Live monitor: folds CAN frames through [CanDecoder], evaluates zones, emits a
 * state flow and triggers an audible alert on entering yellow/red.
 */
class Monitor(
    chassis: String = "E8X",
    private val tone: ToneGenerator? = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, 80) }.getOrNull(),
) {

    private val decoder = CanDecoder(chassis)

    private val _state = MutableStateFlow<Map<String, Reading>>(emptyMap())
    val state: StateFlow<Map<String, Reading>> = _state

    private val lastZone = HashMap<String, Zone>()

    // Metrics missing from THRESHOLDS are always GREEN. Normal bounds are inclusive (RPM 6500 is
    // GREEN). lowBad bounds are exclusive (OilPressure 1.0 is YELLOW, 0.9 is RED).
    fun zoneOf(name: String, v: Double): Zone = THRESHOLDS[name]?.let { t ->
        if (t.lowBad) when {
            v < t.yellowMax -> Zone.RED
            v < t.greenMax  -> Zone.YELLOW
            else            -> Zone.GREEN
        } else when {
            v <= t.greenMax  -> Zone.GREEN
            v <= t.yellowMax -> Zone.YELLOW
            else             -> Zone.RED
        }
    } ?: Zone.GREEN

    /** Feed one CAN frame. */
    fun onFrame(f: CanFrame) { decoder.decode(f).forEach { (n, v) -> update(n, v) } }

    /** Feed one decoded value. */
    fun update(name: String, value: Double) {
        val z = zoneOf(name, value)
        // put returns the previous zone, so a metric's first reading never alerts.
        val prev = lastZone.put(name, z)
        // Alerts only on a zone change into YELLOW or RED, including a drop from RED back to
        // YELLOW.
        if (prev != null && z != prev && (z == Zone.YELLOW || z == Zone.RED)) alert(z)
        // Builds a new map. StateFlow skips equal values, so an unchanged reading emits nothing.
        _state.value = _state.value + (name to Reading(value, z))
    }

    private fun alert(z: Zone) {
        val t = if (z == Zone.RED) ToneGenerator.TONE_CDMA_HIGH_L
                else ToneGenerator.TONE_PROP_BEEP
        // tone is null when the generator could not be created, and then the alert is silent.
        // Playback errors are swallowed.
        runCatching { tone?.startTone(t, if (z == Zone.RED) 400 else 150) }
    }

    /** Frees the tone generator; the owner calls it when done with the monitor. */
    fun release() { tone?.release() }
}
