/*
 * Lists the two engine profiles; the health configuration defaults to N20.
 */
package com.gartatix.gauge.health

enum class EngineProfile { N20, N62 }
