/*
 * Formats the key, then comma-joins the values and closes with "]", so values 3 and 4 end in
 * "3,4]".
 */
package com.gartatix.gauge

object LongArrayEntryFormatter : (Map.Entry<Int, LongArray>) -> CharSequence {
    override operator fun invoke(it: Map.Entry<Int, LongArray>): CharSequence {
        return String.format("", it.key) + it.value.joinToString(",") + "]"
    }
}
