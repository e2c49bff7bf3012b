/*
 * Tests the FuelQuality estimator, which keeps state across update calls and returns a
 * FuelEstimate for each FuelInputs sample. The tests cover the score as a weighted mix of channel
 * penalties, confidence gates on warmth, rpm, load and channel count, and the LEARNING, READY and
 * STALE statuses. They also cover archiving a tank on refuel, the zone hysteresis and calibrating
 * for a fuel grade. Most tests feed the same sample many times to let the learning settle.
 */
package com.gartatix.gauge.fuel

import com.gartatix.gauge.monitor.Zone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FuelQualityTest {
    private val nan = Double.NaN

    /**
     * Defaults are a warm, loaded sample at 2500 rpm with 40 L in the tank and retard 1, the
     * baseline. The two positional NaNs are inputs these tests leave absent.
     */
    private fun inp(retard: Double = 1.0, adapt: Double = 0.0, misfire: Double = 0.0, level: Double = 40.0,
                    load: Double = 90.0, rpm: Double = 2500.0, coolant: Double = 90.0, ltft: Double = nan) =
        FuelInputs(retard, adapt, misfire, ltft, nan, nan, level, load, rpm, coolant)

    /**
     * Returns the estimate from the n-th of n identical updates; with n of 0 or 1, repeat does
     * nothing and a single update runs.
     */
    private fun FuelQuality.feed(n: Int, i: FuelInputs): FuelEstimate { repeat(n - 1) { update(i) }; return update(i) }

    @Test
    fun scoreWeighsThePenaltiesOfTheChannelsPresent() {
        // retard 5 over baseline 1 of a full 8: half a penalty, weighted 0.45 of all three
        assertEquals(77, FuelQuality().feed(300, inp(retard = 5.0)).score)
        // alone, the retard channel decides
        assertEquals(50, FuelQuality().feed(400, inp(retard = 5.0, adapt = nan, misfire = nan)).score)
        // below the baseline is no bonus
        assertEquals(100, FuelQuality().feed(50, inp(retard = 0.0)).score)
    }

    @Test
    fun confidenceIsGatedByWarmthRpmLoadAndChannels() {
        val f = FuelQuality()
        // Coolant just under 70, or missing, gives zero confidence.
        assertEquals(0.0, f.update(inp(coolant = 69.9)).confidence, 0.0)
        assertEquals(0.0, f.update(inp(coolant = nan)).confidence, 0.0)
        // 999 rpm and a load of 35 each gate confidence to zero.
        assertEquals(0.0, f.update(inp(rpm = 999.0)).confidence, 0.0)
        assertEquals(0.0, f.update(inp(load = 35.0)).confidence, 0.0)
        // A load of 62.5 gives half confidence, while 90 gives full.
        assertEquals(0.5, f.update(inp(load = 62.5)).confidence, 1e-9)
        // With one of the three channels missing, confidence falls to 2/3, the share of channels
        // present.
        assertEquals(2.0 / 3, f.update(inp(misfire = nan)).confidence, 1e-9)
    }

    @Test
    fun learnsToReadyThenGoesStale() {
        val f = FuelQuality()
        val bad = inp(retard = 9.0, adapt = 5.0, misfire = 1.0)
        // After 39 samples the estimator is still learning, and the 40th turns it READY.
        val learning = f.feed(39, bad)
        assertEquals(FuelStatus.LEARNING, learning.status)
        assertEquals(Zone.GREEN, learning.zone)        // shown green while learning
        assertTrue(learning.knockActive)
        val ready = f.update(bad)
        assertEquals(FuelStatus.READY, ready.status)
        // a sample below 0.15 confidence does not learn but keeps READY; below 0.05 it is STALE
        assertEquals(FuelStatus.READY, f.update(inp(load = 42.0)).status)
        // 800 rpm gates confidence to zero, which is below 0.05, so the status is STALE.
        assertEquals(FuelStatus.STALE, f.update(inp(rpm = 800.0)).status)
    }

    @Test
    fun refuelArchivesTheTankAndRestartsLearning() {
        val f = FuelQuality()
        val i = inp(retard = 5.0, ltft = 9.0)
        f.feed(40, i)
        // The level rises from 40 to 45 L, which does not count as a refuel.
        assertEquals(FuelStatus.READY, f.update(i.copy(fuelLevelL = 45.0)).status)
        assertTrue(f.history().isEmpty())              // a rise of 5 L is no refuel
        // The jump to 50.1 L counts as a refuel: the tank is archived and the next estimate starts
        // learning again at 100.
        val after = f.update(inp(level = 50.1))
        assertEquals(FuelStatus.LEARNING, after.status)
        assertEquals(100, after.score)
        val tank = f.history().single()
        assertEquals(77, tank.score)                   // the mean of the tank's instant scores, 77.5
        assertEquals(FuelGrade.AI98, tank.grade)
        assertEquals(30.0, tank.ethanolPct, 1e-9)      // from LTFT 9 %
        assertTrue(tank.ronEst > 95.0 && tank.ronEst < 96.0)
    }

    @Test
    fun zoneNeedsTheHysteresisToImprove() {
        val f = FuelQuality()
        // Sixty samples with all three channels bad drive the zone to RED.
        var e = f.feed(60, inp(retard = 9.0, adapt = 5.0, misfire = 1.0))
        assertEquals(Zone.RED, e.zone)
        var heldRed = false
        while (e.zone == Zone.RED) {
            // Good samples raise the score, but the zone stays RED for a while at a score of 50 or
            // more. It leaves RED only once the score reaches at least 54, and then it goes to
            // YELLOW.
            e = f.update(inp(retard = 1.0))
            if (e.zone == Zone.RED && e.score >= 50) heldRed = true
        }
        assertTrue(heldRed)
        assertTrue(e.score >= 54)
        assertEquals(Zone.YELLOW, e.zone)
    }

    @Test
    fun calibrationMovesTheBaselineAndTheRonScale() {
        val f = FuelQuality()
        // AI92 calibration raises the baseline, so retard 3 and adaptation 1.5 cost nothing and
        // the RON estimate reads 92.
        f.calibrateFor(FuelGrade.AI92)
        val e = f.feed(50, inp(retard = 3.0, adapt = 1.5))
        assertEquals(100, e.score)
        assertEquals(92.0, e.ronEst, 1e-9)
        assertFalse(e.knockActive)
    }
}
