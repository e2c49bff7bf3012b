/*
 * Turns a stream of engine sensor snapshots into a smoothed 0..100 health score, a colour zone, a
 * status, a confidence and a list of diagnostic flags. Each update call first decides whether the
 * sample falls in an idle or cruise window. It then scores four subsystems from clamped penalty
 * ratios and folds each score into that subsystem's own moving average and confidence. Subsystems
 * with confidence are blended by weight into an overall moving average. Averages, confidences,
 * sample counters, the last zone and the express flag persist between calls; startExpressCheck
 * resets most of them, and calibrateFor swaps weights and limits per engine profile.
 */
package com.gartatix.gauge.health

import com.gartatix.gauge.monitor.Zone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

// ============================================================================
//  EngineHealth — pure-Kotlin estimator (no Android deps, JVM-testable)
// ============================================================================
class EngineHealth(
    private var cfg: HealthConfig = HealthConfig(),
    private val zoneHysteresis: Int = 4
) {
    /**
     * Replaces cfg through copy, so thresholds not listed here keep their current values; the four
     * weights add up to 1.0 for both profiles. Accumulated averages and confidences are left
     * untouched.
     */
    fun calibrateFor(profile: EngineProfile) {
        cfg = when (profile) {
            EngineProfile.N62 -> cfg.copy(
                profile = EngineProfile.N62, cylinderCount = 8,
                wCylinders = 0.35, wAir = 0.20, wAdapt = 0.28, wCombustion = 0.17,
                trimFullPenaltyPct = 8.0, ltftFullPenaltyPct = 2.0,
            )
            EngineProfile.N20 -> cfg.copy(
                profile = EngineProfile.N20, cylinderCount = 4,
                wCylinders = 0.35, wAir = 0.30, wAdapt = 0.15, wCombustion = 0.20,
                trimFullPenaltyPct = 6.0, ltftFullPenaltyPct = 1.0,
            )
        }
    }

    // ---- EMA state ----
    private val alpha = 0.05        // ~20-sample time constant
    /**
     * Starts at 100, so a fresh estimator reads as perfect until scored samples pull it down.
     */
    private var emaScore = 100.0
    /**
     * Remembered between update calls so zoneOf can hold a zone; only update writes it.
     */
    private var lastZone = Zone.GREEN

    // ---- express / window state ----
    private var expressActive = false
    /**
     * Counts updates in which the overall average actually moved; status stays WARMING until this
     * reaches expressSeedSamples.
     */
    private var validSamples = 0
    private var idleSamples = 0
    private var cruiseSamples = 0

    // ---- per-subsystem EMA + window presence ----
    private val subEma = HashMap<HealthSubsystem, Double>().apply { HealthSubsystem.values().forEach { put(it, 100.0) } }
    /**
     * Every subsystem starts at zero confidence, so none enters the weighted aggregate until it
     * has produced a score. Each scored tick adds 0.05, so reaching 1.0 takes 20 scored ticks.
     */
    private val subConf = HashMap<HealthSubsystem, Double>().apply { HealthSubsystem.values().forEach { put(it, 0.0) } }

    private var status = HealthStatus.WARMING

    /**
     * Resets the counters and the overall and per-subsystem averages, but leaves subConf and
     * lastZone as they were, so subsystems that already had confidence count again at once.
     */
    fun startExpressCheck() {
        expressActive = true
        validSamples = 0; idleSamples = 0; cruiseSamples = 0
        emaScore = 100.0
        subEma.keys.forEach { subEma[it] = 100.0 }
        status = HealthStatus.WARMING
    }

    // ---------------- gating ----------------

    private fun warm(i: HealthInputs) = !i.coolantC.isNaN() && i.coolantC >= cfg.warmGateC

    /** Idle Laufruhe window: warm, engine RPM in idle band, near-zero speed. */
    private fun inIdleWindow(i: HealthInputs): Boolean {
        // A NaN coolant reading counts as cold, so without coolant data no window opens and
        // nothing is scored.
        if (!warm(i)) return false
        // Both bounds are inclusive, and a NaN rpm fails the range test. A NaN speed is treated as
        // standing still.
        val rpmOk = i.rpm in 400.0..cfg.idleRpmMax
        val speedOk = i.vehicleSpeedKmh.isNaN() || i.vehicleSpeedKmh < 5.0
        return rpmOk && speedOk
    }

    /** Steady cruise window for AIR/ADAPT trims: warm, moderate load, rolling. */
    private fun inCruiseWindow(i: HealthInputs): Boolean {
        if (!warm(i)) return false
        // A NaN load fails the inclusive range test and closes the window, whereas a NaN speed is
        // treated as rolling.
        val loadOk = i.engineLoadPct in cfg.cruiseLoadMin..cfg.cruiseLoadMax
        val speedOk = i.vehicleSpeedKmh.isNaN() || i.vehicleSpeedKmh >= cfg.cruiseSpeedMin
        return loadOk && speedOk
    }

    // ---------------- per-subsystem scoring ----------------
    // Each returns a 0..100 instantaneous score, or null if no input is available.
    // Missing inputs are excluded from the penalty average (fail-soft).

    private fun penalty(value: Double, baseline: Double, full: Double): Double {
        // NaN is the marker for a missing input. The baseline is subtracted from the magnitude, so
        // the sign is ignored, and values below the baseline clamp to 0. For example, an LTFT of
        // -6 with full 8 gives 0.75.
        if (value.isNaN() || full <= 0.0) return Double.NaN
        val over = abs(value) - baseline
        return (over / full).coerceIn(0.0, 1.0)
    }

    /** Average of available penalties -> score 0..100. Null if none available. */
    private fun subScoreFrom(vararg penalties: Double): Double? {
        // Averages the available penalties with equal weight. Penalties 0.75 and NaN give 0.75,
        // which becomes a score of 25; if every input is NaN the result is null and the subsystem
        // is skipped.
        var collected = 0; var acc = 0.0
        for (p in penalties) if (!p.isNaN()) { acc += p; collected++ }
        if (collected == 0) return null
        return ((1.0 - acc / collected) * 100.0).coerceIn(0.0, 100.0)
    }

    private fun scoreCylinders(i: HealthInputs): Double? {
        val spread = laufruheSpread(i.laufruhePerCyl)
        val pSpread = penalty(spread, 0.0, cfg.laufruheFullPenalty)
        // An empty or all-NaN array gives NaN, so the misfire term drops out instead of counting
        // as zero.
        val worstMis = i.misfirePerCyl.filter { !it.isNaN() }.maxOrNull() ?: Double.NaN
        val pMis = penalty(worstMis, 0.0, cfg.misfireFullPerMin)
        return subScoreFrom(pSpread, pMis)
    }

    private fun scoreAir(i: HealthInputs): Double? {
        val pLtft = penalty(i.ltftPct, 0.0, cfg.trimFullPenaltyPct)
        val pLtft2 = penalty(i.ltftBank2Pct, 0.0, cfg.trimFullPenaltyPct)
        // Uses the absolute gap, so the direction of the mismatch does not matter here, unlike the
        // AIR_LEAK flag below.
        val mismatch = if (!i.mapKpaPredicted.isNaN() && !i.mapKpaActual.isNaN())
            abs(i.mapKpaPredicted - i.mapKpaActual) else Double.NaN
        val pMaf = penalty(mismatch, 0.0, cfg.mafMapMismatchFull)
        return subScoreFrom(pLtft, pLtft2, pMaf)
    }

    private fun scoreAdaptations(i: HealthInputs): Double? {
        // On N62 a failed adaptation adds a full 1.0 penalty, while a passed one adds no term at
        // all. A healthy adaptation therefore does not dilute the other penalties.
        val pVtAdapt = if (cfg.profile == EngineProfile.N62) {
            if (!i.valvetronicAdaptOk) 1.0 else Double.NaN
        } else Double.NaN
        val pVtLift = penalty(i.valvetronicLiftErrDeg, 0.0, cfg.vanosErrFullDeg)
        val pVanos1 = penalty(i.vanosErrDegBank1, 0.0, cfg.vanosErrFullDeg)
        val pVanos2 = penalty(i.vanosErrDegBank2, 0.0, cfg.vanosErrFullDeg)
        val pIdle = penalty(i.idleRpmErr, 0.0, cfg.idleRpmErrFull)
        return subScoreFrom(pVtAdapt, pVtLift, pVanos1, pVanos2, pIdle)
    }

    private fun scoreCombustion(i: HealthInputs): Double? {
        // Only retard beyond baselineKnockDeg counts.
        val pKnock = penalty(i.knockRetardDeg, cfg.baselineKnockDeg, cfg.knockFullDeg)
        val pMis = penalty(i.misfireRateTotal, 0.0, cfg.misfireFullPerMin)
        return subScoreFrom(pKnock, pMis)
    }

    // ---------------- Laufruhe (per-cyl) ----------------

    /** Max deviation of any cylinder above the median (spread). */
    private fun laufruheSpread(arr: DoubleArray): Double {
        // For even counts the median is the upper middle element. For example, [1, 2, 3, 7] gives
        // a median of 3, a max of 7 and a spread of 4. Fewer than two readings gives NaN.
        val v = arr.filter { !it.isNaN() }
        if (v.size < 2) return Double.NaN
        val sorted = v.sorted()
        val med = sorted[sorted.size / 2]
        return max(0.0, (v.maxOrNull() ?: return Double.NaN) - med)
    }

    /** Identifies an outlier cylinder index (0-based) or -1. */
    private fun outlierCylinder(arr: DoubleArray): Int {
        // Indices keep their original array positions, so the result maps to the real cylinder
        // even when readings are missing. At least three readings are needed, and the standard
        // deviation is the population one.
        val idx = arr.indices.filter { !arr[it].isNaN() }
        if (idx.size < 3) return -1
        val vals = idx.map { arr[it] }
        val mean = vals.average()
        val sd = sqrt(vals.sumOf { (it - mean) * (it - mean) } / vals.size)
        // All readings are equal, so there is no outlier, and this also avoids dividing by zero.
        if (sd <= 0.0) return -1
        // Seeding with the sigma threshold means only z strictly above it qualifies. The candidate
        // must also sit at least cylOutlierAbsMin above the mean, so low cylinders never qualify.
        var worst = -1; var worstZ = cfg.cylOutlierSigma
        for (c in idx) {
            val z = (arr[c] - mean) / sd   // signed: +high, -low
            if (z > worstZ && (arr[c] - mean) >= cfg.cylOutlierAbsMin) { worstZ = z; worst = c }
        }
        return worst
    }

    // ---------------- fault/context flags ----------------

    private fun buildFlags(i: HealthInputs): List<HealthFlag> {
        // The result is sorted by descending FlagSeverity ordinal. Because sortedByDescending is
        // stable, flags of equal severity keep the order in which they are added below.
        val out = ArrayList<HealthFlag>()

        // 1) cylinder-specific — Laufruhe outlier
        val oc = outlierCylinder(i.laufruhePerCyl)
        // Flag ids and texts use 1-based cylinder numbers.
        if (oc >= 0) out += HealthFlag(
            "CYL${oc + 1}_INJECTOR_SUSPECT", HealthSubsystem.CYLINDERS, FlagSeverity.WARN,
            "Цилиндр ${oc + 1} работает неровно",
            "форсунка (забита/льёт), слабая компрессия, свеча/катушка цил.${oc + 1}",
            "balance-тест форсунок, проверить свечу/катушку цил.${oc + 1}, замер компрессии"
        )

        // 2) misfire — CRITICAL
        i.misfirePerCyl.forEachIndexed { n, m ->
            if (!m.isNaN() && m > cfg.misfireFullPerMin * 0.30) out += HealthFlag(
                "CYL${n + 1}_MISFIRE", HealthSubsystem.COMBUSTION, FlagSeverity.CRITICAL,
                "Пропуски зажигания, цилиндр ${n + 1}",
                "свеча/катушка, форсунка, низкая компрессия, подсос на цилиндр",
                "свеча+катушка цил.${n + 1}, эндоскоп/компрессия, проверить впуск"
            )
        }

        // 3) general air leak
        val airLean = (!i.ltftPct.isNaN() && i.ltftPct > 12.0) ||
                (!i.mapKpaActual.isNaN() && !i.mapKpaPredicted.isNaN() &&
                        i.mapKpaActual - i.mapKpaPredicted > cfg.mafMapMismatchFull * 0.4)
        // Unlike scoreAir, this test is signed. It fires only for positive LTFT above 12, or when
        // actual MAP exceeds predicted MAP by more than 40% of mafMapMismatchFull.
        if (airLean) out += HealthFlag(
            "AIR_LEAK_SUSPECT", HealthSubsystem.AIR, FlagSeverity.WARN,
            "Возможен подсос воздуха",
            "трещина патрубка/вакуум-шланга, прокладка впуска, PCV, форсунка (если бедно по 1 банку)",
            "дым-тест впуска (skim-тест), осмотр патрубков/шлангов, сверить LTFT по банкам"
        )

        // 4) bank imbalance of corrections
        if (!i.ltftPct.isNaN() && !i.ltftBank2Pct.isNaN() &&
            abs(i.ltftPct - i.ltftBank2Pct) > 10.0) out += HealthFlag(
            "BANK_TRIM_SPLIT", HealthSubsystem.AIR, FlagSeverity.WARN,
            "Расхождение коррекций между банками",
            "локальный подсос/форсунка/λ-зонд одного банка, частичный VANOS-сбой банка",
            "сравнить банки, дым-тест целевого банка, проверить λ-зонды и VANOS банка"
        )

        // 5) Valvetronic adaptation fault (N62)
        if (cfg.profile == EngineProfile.N62) {
            // On N62 exactly one Valvetronic flag is emitted, either CRITICAL or INFO; other
            // profiles get none.
            if (!i.valvetronicAdaptOk) out += HealthFlag(
                "VALVETRONIC_ADAPT_FAULT", HealthSubsystem.ADAPTATIONS, FlagSeverity.CRITICAL,
                "Valvetronic-адаптация вне нормы",
                "сбой обучения упоров, износ/подклин эксцентрика, мотор/датчик (2A37/2A47/2A61/2A67/2A84)",
                "reference-adaptation в ISTA/INPA, при повторе — мотор/датчик Valvetronic"
            ) else out += HealthFlag(
                "VALVETRONIC_OK", HealthSubsystem.ADAPTATIONS, FlagSeverity.INFO,
                "Valvetronic-адаптация в норме", "—", "—")
        }

        // 6) VANOS deviation
        if ((!i.vanosErrDegBank1.isNaN() && abs(i.vanosErrDegBank1) > cfg.vanosErrFullDeg * 0.5) ||
            (!i.vanosErrDegBank2.isNaN() && abs(i.vanosErrDegBank2) > cfg.vanosErrFullDeg * 0.5))
            // Fires when either bank's absolute error exceeds half of vanosErrFullDeg.
            out += HealthFlag(
                "VANOS_DEVIATION", HealthSubsystem.ADAPTATIONS, FlagSeverity.WARN,
                "VANOS держит фазу неточно",
                "соленоид/сетка-фильтр VANOS, низкое/грязное масло, износ механизма (2A82/2A87)",
                "VANOS leakage-test в ISTA, замена сетки-фильтра, свежее масло верной вязкости"
            )

        // 7) knock mechanical vs fuel — context
        if (!i.knockRetardDeg.isNaN() && i.knockRetardDeg > cfg.baselineKnockDeg + cfg.knockFullDeg * 0.4)
            // The threshold is the baseline plus 40% of knockFullDeg, which is the point where the
            // combustion knock penalty reaches 0.4.
            out += HealthFlag(
                "KNOCK_MECHANICAL", HealthSubsystem.COMBUSTION, FlagSeverity.WARN,
                "Повышенный knock-retard (вне топлива)",
                "нагар в камере, перегрев IAT, слабое охлаждение, реже — топливо (см. FQE-виджет)",
                "сверить с FQE (если топливо ок — нагар/IAT), чистка впуска, проверить охлаждение"
            )

        // highest severity first
        return out.sortedByDescending { it.severity.ordinal }
    }

    // ---------------- main update ----------------

    private fun zoneOf(score: Int): Zone {
        // A drop to a worse zone takes effect at once. A move back toward GREEN needs a margin
        // above the threshold.
        val raw = when {
            score >= cfg.greenMin -> Zone.GREEN
            score >= cfg.yellowMin -> Zone.YELLOW
            else -> Zone.RED
        }
        // apply hysteresis only when moving to a lower-ordinal zone
        if (raw.ordinal < lastZone.ordinal) {
            // For example, if greenMin were 80 with hysteresis 4, leaving YELLOW needs 84. From
            // RED, a score at or above yellowMin plus 4 returns the raw zone, which may jump
            // straight to GREEN.
            val need = when (lastZone) {
                Zone.RED -> cfg.yellowMin + zoneHysteresis
                Zone.YELLOW -> cfg.greenMin + zoneHysteresis
                Zone.GREEN -> -1
            }
            if (score < need) return lastZone   // stay until clearly past the threshold
        }
        return raw
    }

    /**
     * Has no hysteresis and reads no state; used for subscores, which keep no previous zone.
     */
    private fun zoneOfRaw(score: Int): Zone = when {
        score >= cfg.greenMin -> Zone.GREEN
        score >= cfg.yellowMin -> Zone.YELLOW
        else -> Zone.RED
    }

    /**
     * Must be called once per sample, because all smoothing and confidence changes are counted in
     * ticks.
     */
    fun update(i: HealthInputs): EngineHealthEstimate {
        val idle = inIdleWindow(i)
        val cruise = inCruiseWindow(i)
        val everyOpen = idle || cruise

        // --- compute per-subsystem instantaneous scores (null if gated/unavailable) ---
        val sCyl = if (idle) scoreCylinders(i) else null
        // Cylinders are scored only at idle and air only at cruise; adaptations and combustion are
        // scored in either window.
        val sAir = if (cruise) scoreAir(i) else null
        val sAda = if (everyOpen) scoreAdaptations(i) else null
        val sCom = if (everyOpen) scoreCombustion(i) else null

        // --- update EMA only for subsystems present this tick ---
        fun updateSub(s: HealthSubsystem, inst: Double?, windowOpen: Boolean) {
            // With alpha 0.05, a previous 100 and an instant 60 give 98. If inputs are missing
            // while the window is open, confidence is held; if the window is closed, it decays by
            // 0.02 per tick, taking 50 ticks to fall from 1.0 to 0.
            if (inst != null) {
                val prev = subEma[s] ?: 100.0
                subEma[s] = prev + alpha * (inst - prev)
                subConf[s] = ((subConf[s] ?: 0.0) + 0.05).coerceAtMost(1.0)
            } else if (!windowOpen) {
                // window closed — decay confidence slowly
                subConf[s] = ((subConf[s] ?: 0.0) - 0.02).coerceAtLeast(0.0)
            }
        }
        updateSub(HealthSubsystem.CYLINDERS, sCyl, idle)
        updateSub(HealthSubsystem.AIR, sAir, cruise)
        updateSub(HealthSubsystem.ADAPTATIONS, sAda, everyOpen)
        updateSub(HealthSubsystem.COMBUSTION, sCom, everyOpen)

        if (idle) idleSamples++
        if (cruise) cruiseSamples++

        // --- aggregate health EMA over WEIGHTED MEAN of subsystems that HAVE signal ---
        val w = mapOf(
            HealthSubsystem.CYLINDERS to cfg.wCylinders,
            HealthSubsystem.AIR to cfg.wAir,
            HealthSubsystem.ADAPTATIONS to cfg.wAdapt,
            HealthSubsystem.COMBUSTION to cfg.wCombustion
        )
        // Collect only subsystems that have actually produced a signal this context (conf > 0).
        // This automatically FILTERS OUT unavailable data (e.g. Valvetronic on N20, missing PID).
        var wSum = 0.0; var acc = 0.0
        // For example, with N62 weights and CYLINDERS at zero confidence, AIR 80, ADAPTATIONS 100
        // and COMBUSTION 100 give 61 / 0.65, which is about 93.8.
        for ((s, weight) in w) {
            if ((subConf[s] ?: 0.0) > 0.0) {
                wSum += weight
                acc += weight * (subEma[s] ?: 100.0)
            }
        }
        // With no confident subsystem this falls back to emaScore, so the update below would
        // change nothing.
        val instScore = if (wSum > 0) acc / wSum else emaScore
        // overall confidence = available weight fraction × highest subsystem confidence
        val availFrac = if (wSum > 0) wSum / w.values.sum() else 0.0
        // This is the single highest confidence of any subsystem, not only of those that were
        // summed.
        val maxConf = subConf.values.maxOrNull() ?: 0.0
        val overallConf = availFrac * maxConf

        // From zero confidence, all four subsystems reach 0.05 and then 0.10 after two ticks,
        // which is not above 0.1. The overall average first moves on the third scored tick.
        if (everyOpen && overallConf > 0.1) {
            emaScore += alpha * (instScore - emaScore)
            validSamples++
        }

        // --- status ---
        status = when {
            // The order of these checks matters. WARMING wins until the seed count is reached, and
            // after that an express check reports EXPRESS_DONE once, before READY and UNSTABLE.
            validSamples < cfg.expressSeedSamples -> HealthStatus.WARMING
            // Clearing expressActive here makes EXPRESS_DONE appear on a single update only.
            expressActive && validSamples >= cfg.expressSeedSamples -> { expressActive = false; HealthStatus.EXPRESS_DONE }
            !everyOpen -> HealthStatus.UNSTABLE
            else -> HealthStatus.READY
        }

        // toInt truncates, so 99.9 is reported as 99.
        val scoreI = emaScore.toInt()
        val zone = zoneOf(scoreI)
        // Updated even while WARMING, although the returned zone is forced to GREEN then.
        lastZone = zone

        val subs = HealthSubsystem.values().map { s ->
            val sc = (subEma[s] ?: 100.0).toInt()
            SubScore(s, sc, zoneOfRaw(sc), subConf[s] ?: 0.0)
        }
        // Outside both windows no flags are built, even if the inputs would trigger them.
        val flags = if (everyOpen) buildFlags(i) else emptyList()

        return EngineHealthEstimate(
            score = scoreI,
            zone = if (status == HealthStatus.WARMING) Zone.GREEN else zone,
            status = status,
            confidence = overallConf,
            subScores = subs,
            flags = flags
        )
    }
}
