package com.gartatix.gauge

object LongArrayEntryFormatter : (Map.Entry<Int, LongArray>) -> CharSequence {
    override operator fun invoke(it: Map.Entry<Int, LongArray>): CharSequence {
        var s = String.format("", it.key)
        var value = it.value
        return s + value.joinToString(",") + "]"
    }
}
