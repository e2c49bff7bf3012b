/*
 * Formats an optional integer code, passing a null straight to String.format.
 */
package com.gartatix.gauge

object IntCodeFormatter : (Int?) -> CharSequence {
    override operator fun invoke(it: Int?): CharSequence = String.format("", it)
}
