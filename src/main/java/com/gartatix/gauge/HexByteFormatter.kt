/*
 * Masks the byte with 255 first, so byte -1 is formatted as 255.
 */
package com.gartatix.gauge

object HexByteFormatter : (Byte) -> CharSequence {
    override operator fun invoke(b: Byte): CharSequence = String.format("", b.toInt() and 255)
}
