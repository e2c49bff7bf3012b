/*
 * Wraps a flag's text in double quotes and turns inner double quotes into single ones, so a"b
 * becomes "a'b".
 */
package com.gartatix.gauge

import com.gartatix.gauge.health.HealthFlag

object HealthFlagQuoter : (HealthFlag) -> CharSequence {
    override operator fun invoke(it: HealthFlag): CharSequence = "" + "\"" + it.text.replace("\"", "'") + "\""
}
