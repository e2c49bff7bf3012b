package com.gartatix.gauge.trans

/** One evaluated flag with its cause and suggested action. */
data class TransFlag(
    val code: String,
    val text: String,
    val cause: String,
    val action: String,
)
