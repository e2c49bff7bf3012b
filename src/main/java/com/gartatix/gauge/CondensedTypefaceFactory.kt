package com.gartatix.gauge

import android.graphics.Typeface

/**
 * Each call builds a new bold, condensed sans-serif Typeface through Typeface.create.
 */
object CondensedTypefaceFactory : () -> Typeface {
    override operator fun invoke(): Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
}
