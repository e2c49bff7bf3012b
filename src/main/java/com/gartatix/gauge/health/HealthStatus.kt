/*
 * Four status constants; declaration order sets each constant's ordinal and compareTo order.
 */
package com.gartatix.gauge.health

enum class HealthStatus { WARMING, UNSTABLE, READY, EXPRESS_DONE }
