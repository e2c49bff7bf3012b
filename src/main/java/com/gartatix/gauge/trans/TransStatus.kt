/*
 * Readiness state that a transmission estimate reports in its status field.
 */
package com.gartatix.gauge.trans

enum class TransStatus { NO_DATA, WARMING, LEARNING, READY, UNSTABLE }
