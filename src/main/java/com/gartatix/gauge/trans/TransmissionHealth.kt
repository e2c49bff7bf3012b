/*
 * Turns one TransInputs sample into a TransEstimate. Each available input adds to a penalty and to
 * a confidence sum, and some inputs raise flags. Converter-slip and gear-ratio inputs count only
 * once the oil is at least 60°C, while oil temperature and adaptation size always count. Health is
 * 100 minus the penalty times 100, clamped and then banded into zones. The only state kept between
 * calls is the profile set by calibrateFor, which affects only the adaptation reference.
 */
package com.gartatix.gauge.trans

/**
 * Интегральная оценка здоровья трансмиссии по температуре масла, слипу ГДТ,
 * отклонению передаточного числа и величине адаптаций.
 */
class TransmissionHealth(private var profile: TransProfile = TransProfile.ZF8HP) {

    private val warmGateC = 60.0      // ниже — сигналы слипа не учитываются

    fun calibrateFor(p: TransProfile) { profile = p }

    fun update(i: TransInputs): TransEstimate {
        val flags = ArrayList<TransFlag>()
        // A NaN temperature counts as not warm, so any other counted input gives WARMING.
        val warm = !i.oilTempC.isNaN() && i.oilTempC >= warmGateC

        var penalty = 0.0
        var conf = 0.0; var n = 0

        if (!i.oilTempC.isNaN()) {
            n++; conf++
            // штраф растёт от 110°C до 150°C; с 130°C — флаг перегрева
            penalty += ((i.oilTempC - 110.0) / 40.0).coerceIn(0.0, 1.0) * 0.4

            if (i.oilTempC >= 130) flags.add(TransFlag(
                "ATF_HOT", "Масло АКПП горячее: ${i.oilTempC.toInt()}°C",
                "пробки/офроуд/буксир, забит тепло\u00adобменник",
                "снизь нагрузку; проверь охлаждение АКПП"))
        }

        if (!i.tccSlipRpm.isNaN() && warm) {
            n++; conf += 0.8
            // The sign is dropped. At 60 rpm the penalty is 0.5 × 0.3 = 0.15, and the flag needs
            // more than 80 rpm.
            penalty += (kotlin.math.abs(i.tccSlipRpm) / 120.0).coerceIn(0.0, 1.0) * 0.3
            if (kotlin.math.abs(i.tccSlipRpm) > 80) flags.add(TransFlag(
                "TCC_SLIP", "Слип ГДТ-локапа: ${i.tccSlipRpm.toInt()} об/мин",
                "износ накладки ГДТ / старое масло (shudder)",
                "замена масла АКПП; диагностика ГДТ"))
        }

        if (!i.gearRatioActual.isNaN() && !i.gearRatioNominal.isNaN()
            && i.gearRatioNominal > 0 && warm) {
            n++; conf += 0.9
            val dev = kotlin.math.abs(i.gearRatioActual / i.gearRatioNominal - 1.0)
            // Nominal 3.0 and actual 3.12 give dev 0.04, so s ≈ 0.67. That adds a penalty of 0.2
            // and raises a flag, since the flag needs dev above 3%.
            val s = (dev / 0.06).coerceIn(0.0, 1.0)
            penalty += 0.3 * s
            if (s > 0.5) flags.add(TransFlag(
                "CLUTCH_SLIP", "Проскальзывание фрикциона (пер. ${i.gear})",
                "износ накладок / низкое давление масла",
                "диагностика адаптаций и давления"))
        }

        // адапты: здесь только учёт величины как мягкий штраф
        if (!i.adaptMaxAbs.isNaN()) {
            n++; conf += 0.7
            val ref = if (profile == TransProfile.NAG1) 120.0 else 8.0
            // Negative values give no penalty because the value is not made absolute.
            penalty += (i.adaptMaxAbs / ref).coerceIn(0.0, 1.0) * 0.2
        }

        // The order of branches matters. ATF_HOT alone never gives UNSTABLE.
        val status = when {
            n == 0 -> TransStatus.NO_DATA
            !warm -> TransStatus.WARMING
            flags.any { it.code == "CLUTCH_SLIP" || it.code == "TCC_SLIP" } -> TransStatus.UNSTABLE
            else -> TransStatus.READY
        }

        // This is the mean weight of the counted inputs: temperature plus slip gives (1 + 0.8) / 2
        // = 0.9.
        val conf01 = if (n == 0) 0.0 else (conf / n).coerceIn(0.0, 1.0)
        val healthRaw = (100.0 - penalty * 100.0)
        // The weights sum to 1.2, so the raw value can reach −20 before the clamp.
        val health = healthRaw.toInt().coerceIn(0, 100)

        val zone = when {
            health >= 80 -> TZone.GREEN
            health >= 60 -> TZone.YELLOW
            else -> TZone.RED
        }

        return TransEstimate(
            score = if (status == TransStatus.NO_DATA) 0 else health,
            zone = zone,
            status = status,
            confidence = conf01,
            oilTempC = i.oilTempC,
            tccSlipRpm = i.tccSlipRpm,
            flags = flags.sortedByDescending { it.code == "ATF_HOT" })
    }
}
