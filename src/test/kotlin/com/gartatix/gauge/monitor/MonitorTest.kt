/*
 * Tests how Monitor maps sensor values to zones and plays tones when a reading changes zone.
 * Robolectric's ToneGenerator shadow records each tone played, with its type and duration. The
 * last part decodes a CAN frame into the same reading state.
 */
package com.gartatix.gauge.monitor

import android.media.ToneGenerator
import com.gartatix.gauge.can.CanFrame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    @Test
    fun zoneBoundsNormalAndLowBad() {
        val m = Monitor()
        // EngineSpeed: up to 6500 is green, up to 6800 yellow, above that red, and each bound is
        // inclusive.
        assertEquals(listOf(Zone.GREEN, Zone.YELLOW, Zone.YELLOW, Zone.RED),
            listOf(6500.0, 6500.1, 6800.0, 6800.1).map { m.zoneOf("EngineSpeed", it) })
        // For OilPressure low is bad: 2.0 is green, down to 1.0 yellow, below 1.0 red.
        assertEquals(listOf(Zone.GREEN, Zone.YELLOW, Zone.YELLOW, Zone.RED),
            listOf(2.0, 1.99, 1.0, 0.99).map { m.zoneOf("OilPressure", it) })
        // An unknown sensor is always green.
        assertEquals(Zone.GREEN, m.zoneOf("Unknown", 1e9))
    }

    @Test
    fun alertsOnlyOnAChangeIntoYellowOrRed() {
        val m = Monitor()
        m.update("TEMP_ENG", 120.0)                     // first reading, already red: silent
        // 110 enters yellow with a short 150 ms beep, and 120 enters red with a long 400 ms high
        // tone. 125 stays red and is silent, the drop back to 110 re-enters yellow and beeps, and
        // 90 is green and silent.
        for (v in listOf(90.0, 110.0, 120.0, 125.0, 110.0, 90.0)) m.update("TEMP_ENG", v)
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_CDMA_HIGH_L, ToneGenerator.TONE_PROP_BEEP),
            ShadowToneGenerator.getPlayedTones().map { it.type() })
        assertEquals(listOf(150L, 400L, 150L), ShadowToneGenerator.getPlayedTones().map { it.duration().toMillis() })
        assertEquals(Reading(90.0, Zone.GREEN), m.state.value["TEMP_ENG"])

        // A frame on 0x1D0 updates TEMP_ENG through the same zone path and alerts on entering red.
        m.onFrame(CanFrame(0x1D0, byteArrayOf(0xA5.toByte())))   // 165 - 48
        assertEquals(Reading(117.0, Zone.RED), m.state.value["TEMP_ENG"])
        assertEquals(ToneGenerator.TONE_CDMA_HIGH_L, ShadowToneGenerator.getPlayedTones().last().type())
    }
}
