/*
 * Maps a boolean to one of two fixed strings, with true picking the first.
 */
package com.gartatix.gauge

object CheckMarkFormatter : (Boolean) -> String {
    override operator fun invoke(b: Boolean): String = if (b) "" else ""
}
