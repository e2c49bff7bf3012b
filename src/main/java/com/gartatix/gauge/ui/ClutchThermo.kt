/*
 * Draws a thermometer for a 0–100 load. setLoad only stores a clamped target. Each onDraw paints
 * the current smoothed level, moves it 6% of the way toward the target and then asks for another
 * frame. The view therefore redraws on every animation frame for as long as it is attached.
 */
package com.gartatix.gauge.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Муфта 4×4 — термометр нагрузки: уровень 0..100 % с плавным догоном
 * к заданному значению. Картинка, а не только цифра.
 */
class ClutchThermo(ctx: Context) : View(ctx) {

    private var target = 0f
    private var load = 0f                          // 0..100, сглаженное отображаемое значение

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1A2230.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tBig = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val tCap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8A93A0.toInt(); textAlign = Paint.Align.CENTER
    }

    /**
     * A NaN is ignored and the previous target is kept.
     */
    fun setLoad(p: Float) { if (!p.isNaN()) target = p.coerceIn(0f, 100f) }

    /**
     * Below 50 is green, from 50 to under 80 is amber, and 80 or more is red.
     */
    private fun col(v: Float) = when {
        v < 50f -> 0xFF5CD65C.toInt()                  // холодно
        v < 80f -> 0xFFFFC247.toInt()                  // прогрелась
        else -> 0xFFFF5A4D.toInt()                     // горячо
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f
        val r = w * 0.13f                              // радиус стволика
        val topY = h * 0.20f
        val botY = h * 0.78f
        val bulbR = r * 1.7f

        val lv = load.coerceIn(0f, 100f)
        val cc = col(lv)

        // трубка и колба: фон + заливка до уровня
        c.drawRoundRect(RectF(cx - r, topY, cx + r, botY), r, r, track)
        // The bulb centre sits 0.35·bulbR below the tube end, so the tube overlaps the bulb.
        c.drawCircle(cx, botY + bulbR * 0.35f, bulbR, track)
        fill.color = cc
        c.drawCircle(cx, botY + bulbR * 0.35f, bulbR * 0.74f, fill)
        // With h = 200 and a level of 50: topY = 40, botY = 156, so fillTop = 156 − 116·0.5 = 98.
        val fillTop = botY - (botY - topY) * (lv / 100f)
        c.drawRoundRect(RectF(cx - r * 0.66f, fillTop, cx + r * 0.66f, botY),
            r * 0.66f, r * 0.66f, fill)

        tBig.textSize = w * 0.24f; tBig.color = cc
        c.drawText("${lv.toInt()}%", cx, topY - h * 0.03f, tBig)

        tCap.textSize = w * 0.13f
        c.drawText("МУФТА", cx, h * 0.96f, tCap)

        // This is an exponential approach. Going from 0 to 100, the gap shrinks ×0.94 per frame
        // and is about 10 after 37 frames.
        load += (target - load) * 0.06f
        // A new frame is requested even after the level has reached the target.
        postInvalidateOnAnimation()
    }
}
