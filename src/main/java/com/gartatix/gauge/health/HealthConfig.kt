package com.gartatix.gauge.health

/**
 * Each field defaults on its own, so passing only profile = N62 still leaves cylinderCount at 4;
 * set both together. The class has no init checks, so weights that don't total 1.0, or yellowMin
 * above greenMin, are accepted as given.
 */
data class HealthConfig(
    val profile: EngineProfile = EngineProfile.N20,
    val cylinderCount: Int = 4,
    // sub-score weights — defaults sum to 1.0
    val wCylinders: Double = 0.35,
    val wAir: Double = 0.25,
    val wAdapt: Double = 0.20,
    val wCombustion: Double = 0.20,
    // laufruhe spread that maps to a full cylinder penalty
    val laufruheFullPenalty: Double = 1.0,
    // |trim| (%) that maps to a full penalty
    val trimFullPenaltyPct: Double = 25.0,
    // |LTFT| (%) that maps to a full penalty
    val ltftFullPenaltyPct: Double = 25.0,
    // MAF↔MAP mismatch that full-penalizes
    val mafMapMismatchFull: Double = 30.0,
    // |vanos error| (°) that full-penalizes
    val vanosErrFullDeg: Double = 8.0,
    // knock retard (°) that full-penalizes
    val knockFullDeg: Double = 8.0,
    // misfires/min that full-penalizes combustion
    val misfireFullPerMin: Double = 30.0,
    // baseline knock retard (°)
    val baselineKnockDeg: Double = 1.0,
    // idle RPM error that maps to a full penalty
    val idleRpmErrFull: Double = 200.0,
    // per-cylinder outlier detection
    val cylOutlierSigma: Double = 2.5,
    val cylOutlierAbsMin: Double = 0.3,
    // verdict thresholds
    val greenMin: Int = 80,
    val yellowMin: Int = 60,
    // qualification gates
    val warmGateC: Double = 75.0,
    val idleRpmMax: Double = 1100.0,
    val cruiseLoadMin: Double = 20.0,
    val cruiseLoadMax: Double = 60.0,
    val cruiseSpeedMin: Double = 30.0,
    // samples used to seed the express assessment
    val expressSeedSamples: Int = 30,
)
