package com.gartatix.gauge.fuel

/** Learn state of the per-tank fuel quality estimate. */
enum class FuelStatus { LEARNING, READY, STALE }
