/*
 * Keeps the last cap finite values in a ring buffer and draws them as a polyline scaled to their
 * minimum and maximum. push writes at head, wraps head modulo cap and grows count up to cap, so
 * once the buffer is full the oldest value is overwritten. at reads the values oldest first.
 * setSymmetric centres the vertical scale on zero.
 */
package com.gartatix.gauge.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.abs

/**
 * История сигнала — спарклайн по кольцевому буферу из последних cap значений.
 * Даёт контекст «сейчас 8%, а недавно было 90».
 */
class Sparkline(
    ctx: Context,
    lineColor: Int = 0xFFFF8A1E.toInt(),
    private val cap: Int = 240
) : View(ctx) {

    /**
     * cap must be positive, because it sizes the array and is used as the modulus.
     */
    private val buf = FloatArray(cap)
    private var head = 0                // следующая запись
    private var count = 0
    private var symmetric = false

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor; strokeWidth = 3f; style = Paint.Style.STROKE
    }
    private val zero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF232A36.toInt(); strokeWidth = 1.5f
    }

    fun setSymmetric(s: Boolean) { symmetric = s }

    fun push(v: Float) {
        if (v.isNaN() || v.isInfinite()) return
        buf[head] = v; head = (head + 1) % cap
        if (count < cap) count++
        postInvalidate()
    }

    /**
     * With cap 240, the buffer full and head 5, at(0) is buf[5]. Before the buffer is full, at(0)
     * is buf[0].
     */
    private fun at(i: Int) = buf[(head - count + i + cap) % cap]

    override fun onDraw(c: Canvas) {
        if (count < 2) return
        val w = width.toFloat(); val h = height.toFloat()

        var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
        for (i in 0 until count) { val v = at(i); if (v < lo) lo = v; if (v > hi) hi = v }
        // lo −3 and hi 8 become −8..8, and the range is never narrower than ±1.
        if (symmetric) { val m = maxOf(abs(lo), abs(hi), 1f); lo = -m; hi = m }
        var range = hi - lo
        // If every value is equal, the range becomes 1 and the line lies along the bottom.
        if (range < 0.001f) range = 1f

        // lo maps to 95% of the height and hi maps to 5%.
        fun toY(v: Float) = h - (v - lo) / range * (h * 0.9f) - h * 0.05f

        if (lo < 0f && hi > 0f) c.drawLine(0f, toY(0f), w, toY(0f), zero)        // линия нуля

        var px = 0f; var py = toY(at(0))
        for (i in 1 until count) {
            // Points are spread over the full width whatever cap is.
            val x = w * i / (count - 1)
            val y = toY(at(i))
            c.drawLine(px, py, x, y, line)
            px = x; py = y
        }
    }
}
