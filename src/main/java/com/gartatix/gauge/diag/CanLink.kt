package com.gartatix.gauge.diag

/** Punkt wstrzyknięcia transportu do wysyłania ramek CAN. */
interface CanLink {
    /**
     * ext selects a 29-bit identifier instead of an 11-bit one.
     */
    fun sendFrame(id: Int, data: ByteArray, ext: Boolean = false)
}
