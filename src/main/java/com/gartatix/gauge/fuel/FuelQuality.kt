/*
 * Turns live knock, adaptation and misfire readings into a per-tank fuel score, an estimated RON
 * and an ethanol figure. Each update call first checks the tank level for a refuel, which archives
 * the tank's average score into a capped history and restarts learning. It then gates the sample
 * by warmth, rpm, load and channel availability, and folds the fused instantaneous score into an
 * EMA only when confidence is high enough. The EMA drives the status, the RON estimate and a
 * hysteresis-filtered zone, and the zone is reported as GREEN while learning.
 */
package com.gartatix.gauge.fuel

import com.gartatix.gauge.monitor.Zone

/**
 * Per-tank knock-score baseline (0–100) + RON/ethanol estimation +
 * refuel detection.
 *
 * Fusion: penalty_i = clamp((value_i − baseline_i) / penalty_full_i, 0, 1)
 * (retard, adaptation shift, misfires), weighted with the configured weights
 * over the available channels; fuel_score = 100 × (1 − weighted penalties).
 *
 * Confidence = engineWarm × rpmAboveIdle × loadFactor × channelQuality.
 * The learn filter is EMA-only: each sample with confidence > 0.15 adds
 * α × confidence × (fuel_score_inst − ema).
 */
class FuelQuality(
    private var cfg: FuelConfig = FuelConfig(),
    /** Schmitt anti-flicker margin of the zone thresholds. */
    private val zoneHysteresis: Int = 4,
) {
    // Grade-specific baselines: swaps grade and baselines in one cfg copy.
    fun calibrateFor(grade: FuelGrade) {
        // Only the baselines and grade change; the EMA, sample counters and history carry on
        // unchanged.
        cfg = when (grade) {
            FuelGrade.AI92 -> cfg.copy(baselineRetardDeg = 3.0, baselineAdaptShift = 1.5, grade = grade)
            FuelGrade.AI95 -> cfg.copy(baselineRetardDeg = 2.0, baselineAdaptShift = 0.5, grade = grade)
            FuelGrade.AI98 -> cfg.copy(baselineRetardDeg = 1.0, baselineAdaptShift = 0.0, grade = grade)
            FuelGrade.E85 -> cfg.copy(baselineRetardDeg = 0.5, baselineAdaptShift = 0.0, grade = grade)
        }
    }

    // Per-tank baseline
    private var validSamples = 0
    /**
     * Reset to 100 on every refuel, so each tank starts from the top of the scale.
     */
    private var emaScore = 100.0            // known state → GREEN
    private val alpha = 0.06
    private var lastFuelLevel = Double.NaN

    private var currentTankAccScore = 0.0
    private var currentTankSamples = 0

    private var status = FuelStatus.LEARNING
    private var lastZone = Zone.GREEN

    // History list: newest first, at most 12 tanks
    data class TankRecord(val ronEst: Double, val ethanolPct: Double, val score: Int, val grade: FuelGrade)
    private val history = ArrayDeque<TankRecord>()

    // last estimate, archived on refuel
    private var lastRon = cfg.grade.ronNominal.toDouble()
    private var lastKnockRetard = 0.0
    private var lastEth = Double.NaN

    /**
     * Runs before the new sample is scored, so an archived record holds the RON and ethanol from
     * the previous update, from before the fill.
     */
    private fun checkRefuel(level: Double) {
        if (level.isNaN()) return
        if (!lastFuelLevel.isNaN() && level - lastFuelLevel > cfg.refuelDeltaL) {
            // archive tank
            if (currentTankSamples > 0) {
                val avgScore = (currentTankAccScore / currentTankSamples).toInt()
                history.addFirst(TankRecord(lastRon, lastEth, avgScore, cfg.grade))
                // Keeps the 12 newest tanks; addFirst puts the newest at the front.
                while (history.size > 12) history.removeLast()
            }
            validSamples = 0; emaScore = 100.0
            currentTankAccScore = 0.0; currentTankSamples = 0
            status = FuelStatus.LEARNING
        }
        lastFuelLevel = level
    }

    private fun confidenceOf(i: FuelInputs): Double {
        if (i.coolantC.isNaN() || i.coolantC < cfg.warmGateC) return 0.0
        if (i.rpm < 1000.0) return 0.0
        // cfg.loadGatePct → 0, 90 % → 1
        val loadC = ((i.engineLoadPct - cfg.loadGatePct) / (90.0 - cfg.loadGatePct)).coerceIn(0.0, 1.0)
        val channels = listOf(i.knockRetardDeg, i.knockAdaptShift, i.misfireRate)
        // Two of three channels present gives 2/3, so sparse data weakens learning.
        val channelQ = channels.count { !it.isNaN() }.toDouble() / channels.size
        return loadC * channelQ
    }

    private fun penalty(value: Double, baseline: Double, full: Double): Double {
        if (value.isNaN()) return Double.NaN
        // Value 5, baseline 2, full 6 gives 0.5; readings below baseline give 0, not a bonus.
        return ((value - baseline) / full).coerceIn(0.0, 1.0)
    }

    private fun fuseScore(i: FuelInputs): Double {
        val pR = penalty(i.knockRetardDeg, cfg.baselineRetardDeg, cfg.retardFullPenaltyDeg)
        val pA = penalty(i.knockAdaptShift, cfg.baselineAdaptShift, cfg.adaptFullPenaltyDeg)
        val pM = penalty(i.misfireRate, 0.0, cfg.misfireFullPenalty)
        var wSum = 0.0; var pSum = 0.0
        if (!pR.isNaN()) { wSum += cfg.wRetard; pSum += cfg.wRetard * pR }
        if (!pA.isNaN()) { wSum += cfg.wAdapt; pSum += cfg.wAdapt * pA }
        if (!pM.isNaN()) { wSum += cfg.wMisfire; pSum += cfg.wMisfire * pM }
        // With no channel available the score falls back to the EMA, and confidence is 0 in that
        // case anyway.
        if (wSum == 0.0) return emaScore
        return ((1.0 - (pSum / wSum)) * 100.0).coerceIn(0.0, 100.0)
    }

    // linear map of score to the grade RON range (nominal − 12 … nominal)
    private fun estimateRon(score: Double): Double {
        val max = cfg.grade.ronNominal
        val min = max - 12.0
        // For nominal 95, score 50 gives 83 + 12 × 0.5 = 89.
        return min + (max - min) * (score / 100.0)
    }

    // ethanol: OBD value if present, else derived from LTFT
    private fun estimateEthanol(i: FuelInputs): Double {
        if (!i.ethanolPct.isNaN()) return i.ethanolPct.coerceIn(0.0, 100.0)
        if (i.ltftPct.isNaN()) return Double.NaN
        // LTFT 6 % gives 20 %; negative trims clamp to 0.
        return (i.ltftPct / 0.3).coerceIn(0.0, 100.0)
    }

    private fun zoneOf(score: Int): Zone {
        val z = when {
            score >= cfg.greenMin -> Zone.GREEN
            score >= cfg.yellowMin -> Zone.YELLOW
            else -> Zone.RED
        }
        // Schmitt: moving to a lower-ordinal zone needs the threshold plus zoneHysteresis
        if (z.ordinal < lastZone.ordinal) {
            val upMin = when (lastZone) {
                Zone.RED -> cfg.yellowMin + zoneHysteresis
                Zone.YELLOW -> cfg.greenMin + zoneHysteresis
                Zone.GREEN -> -1
            }
            // With yellowMin 40 and hysteresis 4, a score of 42 while RED stays RED; 44 or more
            // switches.
            if (score < upMin) return lastZone
        }
        return z
    }

    fun update(i: FuelInputs): FuelEstimate {
        checkRefuel(i.fuelLevelL)
        val conf = confidenceOf(i)
        val instScore = fuseScore(i)

        if (conf > 0.15) {
            val a = alpha * conf
            // α 0.06 and conf 0.5 give a step of 0.03, so EMA 100 and instant 60 give 98.8.
            emaScore += a * (instScore - emaScore)
            validSamples++
            currentTankAccScore += instScore
            currentTankSamples++
        }

        status = when {
            validSamples < cfg.learnSeedSamples -> FuelStatus.LEARNING
            // Only reached once the seed count is met, so STALE marks a learned tank whose current
            // samples carry almost no confidence.
            conf < 0.05 && validSamples > 0 -> FuelStatus.STALE
            else -> FuelStatus.READY
        }

        // Truncates, so 79.9 reports 79.
        val scoreI = emaScore.toInt()
        lastRon = estimateRon(emaScore)
        lastEth = estimateEthanol(i)
        val knockActive = !i.knockRetardDeg.isNaN() &&
            (i.knockRetardDeg > cfg.baselineRetardDeg + 1.0 || i.knockRetardDeg > lastKnockRetard + 0.5)
        if (!i.knockRetardDeg.isNaN()) lastKnockRetard = i.knockRetardDeg

        val z = zoneOf(scoreI)
        // Updated even while learning, so hysteresis already holds when READY starts.
        lastZone = z

        return FuelEstimate(scoreI, lastRon, lastEth, if (status == FuelStatus.LEARNING) Zone.GREEN else z, status, conf, knockActive)
    }

    /**
     * Returns a new list, so callers cannot change the stored history.
     */
    fun history(): List<TankRecord> = history.toList()
}
