/*
 * Formats the signed byte as is, without HexByteFormatter's 0–255 masking.
 */
package com.gartatix.gauge

object RawByteFormatter : (Byte) -> CharSequence {
    override operator fun invoke(b: Byte): CharSequence = String.format("", b)
}
