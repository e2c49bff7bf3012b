/*
 * Holds one received CAN frame; ts defaults to System.nanoTime at construction.
 */
package com.gartatix.gauge.can

data class CanFrame(val id: Int, val data: ByteArray, val ts: Long = System.nanoTime())
