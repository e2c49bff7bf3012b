package com.gartatix.gauge.health

/**
 * All raw inputs the health engine needs. KEINE Android-Typen hier — nur primitive/interne
 * Werte.
 */
data class HealthInputs(
    // Zylinder / Laufruhe
    val laufruhePerCyl: DoubleArray,
    val misfirePerCyl: DoubleArray,
    // Luft & Gemisch
    val ltftPct: Double,
    val stftPct: Double,
    val ltftBank2Pct: Double,
    val mafGPerS: Double,
    val mapKpaPredicted: Double,
    val mapKpaActual: Double,
    // Mechanik
    val valvetronicAdaptOk: Boolean,
    val valvetronicLiftErrDeg: Double,
    val vanosErrDegBank1: Double,
    val vanosErrDegBank2: Double,
    val idleRpmErr: Double,
    // Verbrennung
    val knockRetardDeg: Double,
    val misfireRateTotal: Double,
    // Kontext (Gating)
    val rpm: Double,
    val engineLoadPct: Double,
    val coolantC: Double,
    val vehicleSpeedKmh: Double,
) {
    // Identitätsvergleich statt Feldvergleich
    override fun equals(other: Any?): Boolean = this === other

    /**
     * Must match the identity equals above: two inputs with the same values still count as
     * distinct keys. Arrays would compare by reference anyway, so field equality would be
     * unreliable.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}
