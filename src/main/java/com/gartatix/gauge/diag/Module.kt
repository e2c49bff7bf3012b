package com.gartatix.gauge.diag

/** Opis modułu na magistrali: ID TX/RX, tryb (std/ext) i opcjonalny routing byte. */
data class Module(val name: String, val txId: Int, val rxId: Int, val ext: Boolean = false, val addr: Int = -1)
