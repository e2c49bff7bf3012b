package com.gartatix.gauge.trans

/** Transmission family. */
enum class TransProfile { ZF8HP, NAG1 }
