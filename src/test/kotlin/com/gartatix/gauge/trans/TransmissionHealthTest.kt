/*
 * Tests TransmissionHealth, which turns TransInputs into a score, zone, confidence, status and
 * coded flags. The status depends on which data is present, on oil warmth and on slip. The score
 * drops by weighted penalties, and calibrating for a gearbox changes the adaptation reference.
 */
package com.gartatix.gauge.trans

import org.junit.Assert.assertEquals
import org.junit.Test

class TransmissionHealthTest {
    /**
     * Fixed positional values: 2.0 is the nominal ratio that the ratio inputs are compared with,
     * then 2000, 60 and gear 3.
     */
    private fun inp(oil: Double = 80.0, slip: Double = Double.NaN, ratio: Double = Double.NaN, adapt: Double = Double.NaN) =
        TransInputs(oil, slip, ratio, 2.0, adapt, 2000.0, 60.0, 3)

    private fun codes(e: TransEstimate) = e.flags.map { it.code }

    @Test
    fun statusFollowsDataWarmthAndSlip() {
        val t = TransmissionHealth()
        // With neither oil temperature nor adaptation there is no data: score 0 and confidence 0.
        val none = t.update(inp(oil = Double.NaN))
        assertEquals(TransStatus.NO_DATA, none.status); assertEquals(0, none.score); assertEquals(0.0, none.confidence, 0.0)
        // Adaptation alone, without oil temperature, gives WARMING.
        assertEquals(TransStatus.WARMING, t.update(inp(oil = Double.NaN, adapt = 1.0)).status)
        // cold: slip and ratio are not looked at
        val cold = t.update(inp(oil = 59.0, slip = 500.0, ratio = 3.0))
        assertEquals(TransStatus.WARMING, cold.status); assertEquals(emptyList<String>(), codes(cold))
        // Slip 80 and a ratio 2.05 against 2.0 pass, so the status is READY.
        assertEquals(TransStatus.READY, t.update(inp(slip = 80.0, ratio = 2.05)).status)
        // Slip is judged by its size, so −81 flags the converter clutch.
        assertEquals(listOf("TCC_SLIP"), codes(t.update(inp(slip = -81.0))))
        // A ratio of 2.07 counts as clutch slip and makes the status UNSTABLE.
        val slipping = t.update(inp(ratio = 2.07))
        assertEquals(TransStatus.UNSTABLE, slipping.status); assertEquals(listOf("CLUTCH_SLIP"), codes(slipping))
    }

    @Test
    fun hotOilIsFlaggedFirstAndScored() {
        val t = TransmissionHealth()
        // 129.9 is not yet hot.
        assertEquals(emptyList<String>(), codes(t.update(inp(oil = 129.9))))
        // The hot oil flag comes before the slip flag.
        val hot = t.update(inp(oil = 150.0, slip = 120.0))
        assertEquals(listOf("ATF_HOT", "TCC_SLIP"), codes(hot))
        // 0.4 for the oil and 0.3 for the slip
        assertEquals(30, hot.score); assertEquals(TZone.RED, hot.zone)
        // Hot oil alone costs 0.4, giving a score of 60 and a YELLOW zone.
        assertEquals(60, t.update(inp(oil = 150.0)).score)
        assertEquals(TZone.YELLOW, t.update(inp(oil = 150.0)).zone)
    }

    @Test
    fun adaptationReferenceDependsOnTheGearboxAndConfidenceIsTheMeanWeight() {
        val t = TransmissionHealth()
        // Under the default gearbox an adaptation of 8 scores 80, with confidence 0.85.
        val zf = t.update(inp(adapt = 8.0))
        assertEquals(80, zf.score); assertEquals(0.85, zf.confidence, 1e-9)
        t.calibrateFor(TransProfile.NAG1)
        // Against the NAG1 reference the same 8 scores 98.
        assertEquals(98, t.update(inp(adapt = 8.0)).score)
        assertEquals(0.9, t.update(inp(slip = 0.0, ratio = 2.0)).confidence, 1e-9)   // (1 + 0.8 + 0.9) / 3
    }
}
