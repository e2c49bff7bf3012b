/*
 * Tests the EngineHealth estimator, which scores the subsystems from HealthInputs per tick and
 * raises coded flags. Operating windows (coolant, idle or cruise) decide which subsystems are
 * scored and with what confidence. The status moves from WARMING to READY, UNSTABLE or
 * EXPRESS_DONE. Per-cylinder inputs are arrays of any length, and NaN marks a missing value.
 */
package com.gartatix.gauge.health

import com.gartatix.gauge.monitor.Zone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineHealthTest {
    private val nan = Double.NaN
    /**
     * Passes the cylinder values straight through, so tests can use 4 or 8 cylinders.
     */
    private fun cyl(vararg v: Double) = v
    /**
     * Four NaN entries mean no per-cylinder data at all.
     */
    private val none = DoubleArray(4) { nan }

    /** An idle tick by default: warm, 800 rpm, standing. */
    private fun inp(laufruhe: DoubleArray = none, misfire: DoubleArray = none, ltft: Double = nan, ltft2: Double = nan,
                    mapPred: Double = nan, mapAct: Double = nan, vtOk: Boolean = true, vanos1: Double = nan,
                    knock: Double = nan, rpm: Double = 800.0, load: Double = 15.0, coolant: Double = 90.0, speed: Double = 0.0) =
        HealthInputs(laufruhe, misfire, ltft, nan, ltft2, nan, mapPred, mapAct, vtOk, nan, vanos1, nan, nan, knock, nan,
            rpm, load, coolant, speed)

    /**
     * A cruise tick: 2200 rpm, load 40, 60 km/h, with an LTFT of 12.5 for the AIR subsystem to
     * score.
     */
    private val cruise = inp(ltft = 12.5, rpm = 2200.0, load = 40.0, speed = 60.0)
    /**
     * single throws unless exactly one sub-score has that subsystem.
     */
    private fun EngineHealthEstimate.sub(s: HealthSubsystem) = subScores.single { it.subsystem == s }
    private fun codes(e: EngineHealthEstimate) = e.flags.map { it.code }

    @Test
    fun windowsGateWhichSubsystemsAreScored() {
        val h = EngineHealth()
        // At coolant 74 nothing is scored and nothing is flagged, even with an uneven cylinder and
        // an LTFT of 20.
        val cold = h.update(inp(laufruhe = cyl(1.0, 1.0, 1.0, 1.5), ltft = 20.0, coolant = 74.0))
        assertTrue(cold.subScores.all { it.confidence == 0.0 } && cold.flags.isEmpty())
        // At idle the cylinders are scored from the smoothness spread, but AIR gets no confidence,
        // so the LTFT of 20 is not judged.
        val idle = h.update(inp(laufruhe = cyl(1.0, 1.0, 1.0, 1.5), ltft = 20.0))
        assertEquals(97, idle.sub(HealthSubsystem.CYLINDERS).score)    // spread 0.5 above the median
        assertEquals(0.05, idle.sub(HealthSubsystem.CYLINDERS).confidence, 1e-9)
        assertEquals(0.0, idle.sub(HealthSubsystem.AIR).confidence, 0.0)
        // At cruise AIR is scored from the LTFT of 12.5, while cylinder confidence drops from the
        // idle 0.05 to 0.03.
        val drive = h.update(cruise)
        assertEquals(97, drive.sub(HealthSubsystem.AIR).score)
        assertEquals(0.03, drive.sub(HealthSubsystem.CYLINDERS).confidence, 1e-9)
    }

    @Test
    fun outlierCylinderNeedsSigmaAndAbsoluteDeviationOnTheHighSide() {
        val h = EngineHealth()
        // Only a high outlier that is far both in sigma and in absolute terms gets flagged; the
        // code counts cylinders from 1. A low outlier (1.0s with a 0.1) and a small rise (0.2
        // among 0.1s) give no flag.
        assertEquals(listOf("CYL8_INJECTOR_SUSPECT"), codes(h.update(inp(laufruhe = cyl(.1, .1, .1, .1, .1, .1, .1, 1.0)))))
        assertEquals(emptyList<String>(), codes(h.update(inp(laufruhe = cyl(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, .1)))))
        assertEquals(emptyList<String>(), codes(h.update(inp(laufruhe = cyl(.1, .1, .1, .1, .1, .1, .1, .2)))))
    }

    @Test
    fun eachFlagBySeverity() {
        val h = EngineHealth()
        // A misfire count of 10 on cylinder 2 is flagged, while 9 on cylinder 3 is not. LTFT 13
        // against 2 on the other bank gives both an air leak and a bank split, and VANOS −4.1 and
        // knock 4.3 are also flagged.
        val e = h.update(inp(misfire = cyl(0.0, 10.0, 9.0, 0.0), ltft = 13.0, ltft2 = 2.0, vanos1 = -4.1, knock = 4.3))
        // Flags come ordered by severity, the misfire first as CRITICAL.
        assertEquals(listOf("CYL2_MISFIRE", "AIR_LEAK_SUSPECT", "BANK_TRIM_SPLIT", "VANOS_DEVIATION", "KNOCK_MECHANICAL"), codes(e))
        assertEquals(FlagSeverity.CRITICAL, e.flags[0].severity)
        // An actual MAP 12.1 above the predicted value also flags an air leak.
        assertEquals(listOf("AIR_LEAK_SUSPECT"), codes(h.update(inp(mapPred = 50.0, mapAct = 62.1))))
        // The reverse MAP gap, knock 4.2 and a Valvetronic fault are all silent under the default
        // profile.
        assertEquals(emptyList<String>(), codes(h.update(inp(mapPred = 62.1, mapAct = 50.0, knock = 4.2, vtOk = false))))
        h.calibrateFor(EngineProfile.N62)
        // Under the N62 profile the Valvetronic fault is flagged, and the next good tick reports
        // VALVETRONIC_OK.
        assertEquals(listOf("VALVETRONIC_ADAPT_FAULT"), codes(h.update(inp(vtOk = false))))
        assertEquals(listOf("VALVETRONIC_OK"), codes(h.update(inp())))
    }

    @Test
    fun statusGoesWarmingThenReadyUnstableOrExpressDone() {
        val h = EngineHealth()
        val tick = inp(laufruhe = cyl(1.0, 1.0, 1.0, 1.1))
        var n = 0
        var e: EngineHealthEstimate
        // Counts the ticks until the status leaves WARMING.
        do { e = h.update(tick); n++ } while (e.status == HealthStatus.WARMING)
        assertEquals(35, n)                                // confidence passes 0.1 at tick 6, then 30 samples
        assertEquals(HealthStatus.READY, e.status)
        // 1500 rpm at 20 km/h is neither idle nor cruise, so the sample is reported UNSTABLE.
        val parked = inp(laufruhe = cyl(1.0, 1.0, 1.0, 1.1), rpm = 1500.0, speed = 20.0)
        assertEquals(HealthStatus.UNSTABLE, h.update(parked).status)
        // The express check restarts warming. After 30 ticks (1 + 28 + 1) it reports EXPRESS_DONE.
        h.startExpressCheck()
        assertEquals(HealthStatus.WARMING, h.update(tick).status)
        repeat(28) { h.update(tick) }
        assertEquals(HealthStatus.EXPRESS_DONE, h.update(tick).status)
        assertEquals(HealthStatus.UNSTABLE, h.update(parked).status)     // reported once
    }

    @Test
    fun zoneNeedsTheHysteresisToImprove() {
        val h = EngineHealth()
        var e: EngineHealthEstimate
        // One rough cylinder fed repeatedly drives the zone to RED.
        do { e = h.update(inp(laufruhe = cyl(0.0, 0.0, 0.0, 1.0))) } while (e.zone != Zone.RED)
        var heldRed = false
        while (e.zone == Zone.RED) {
            // Smooth ticks raise the score. RED holds at 60 and above, and YELLOW comes only at 64
            // or more.
            e = h.update(inp(laufruhe = cyl(0.0, 0.0, 0.0, 0.0)))
            if (e.zone == Zone.RED && e.score >= 60) heldRed = true
        }
        assertTrue(heldRed)
        assertTrue(e.score >= 64)
        assertEquals(Zone.YELLOW, e.zone)
    }
}
