/*
 * Draws a car seen from above, with torque flowing from its centre to the front and rear axles;
 * line width and brightness follow each axle's share. setSplit sets the target front share. Each
 * onDraw draws the smoothed share, moves it 8% toward the target, advances the shared dot phase
 * and requests the next frame. The rear share is always 100 minus the front share.
 */
package com.gartatix.gauge.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Распределение момента 4×4 — одним взглядом видно, в какую ось ушла сила.
 * Рядом с цветом всегда показано число процентов.
 */
class XDriveView(ctx: Context) : View(ctx) {

    private var frontTarget = 40f
    /**
     * This starts equal to the target, so nothing animates until setSplit changes the target.
     */
    private var front = 40f

    private val amber = 0xFFFF8A1E.toInt()
    private val txt2 = 0xFF8A93A0.toInt()

    private val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 5f; color = 0xFF3A434F.toInt()
    }
    private val wheelP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2A323E.toInt() }
    private val flow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeCap = Paint.Cap.ROUND; style = Paint.Style.STROKE
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tBig = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }

    fun setSplit(frontPct: Float) {
        // A NaN is ignored and the previous split is kept.
        if (!frontPct.isNaN()) frontTarget = frontPct.coerceIn(0f, 100f)
    }

    // чем больше доля оси, тем ярче amber: видно, куда ушёл момент
    private fun glow(share: Float): Int {
        // The brightness factor runs from 0.28 to 1: a share of 0.4 gives 0.568, which scales each
        // amber channel.
        val t = share.coerceIn(0f, 1f) * 0.72f + 0.28f
        return Color.argb(255,
            (Color.red(amber) * t).toInt().coerceIn(0, 255),
            (Color.green(amber) * t).toInt().coerceIn(0, 255),
            (Color.blue(amber) * t).toInt().coerceIn(0, 255))
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f
        val carW = w * 0.30f
        val carH = h * 0.62f
        val top = (h - carH) / 2f; val bot = top + carH
        val cyc = (top + bot) / 2f
        val frontAxleY = top + carH * 0.20f
        val rearAxleY = bot - carH * 0.20f

        // кузов + колёса
        c.drawRoundRect(RectF(cx - carW / 2f, top, cx + carW / 2f, bot), carW * 0.3f, carW * 0.3f, body)
        val ww = carW * 0.17f; val wh = carH * 0.12f
        // Draws four wheels, one on each side of each axle, centred on the body's side edges.
        for (sx in intArrayOf(-1, 1)) for (ay in floatArrayOf(frontAxleY, rearAxleY)) {
            val wx = cx + sx * carW / 2f
            c.drawRoundRect(RectF(wx - ww, ay - wh, wx + ww, ay + wh), ww * 0.6f, ww * 0.6f, wheelP)
        }

        // потоки момента в оси
        val fShare = front / 100f
        val rShare = 1f - front / 100f
        drawFlow(c, cx, cyc, cx, frontAxleY, fShare)
        drawFlow(c, cx, cyc, cx, rearAxleY, rShare)
        dot.color = 0xFFE6E6E6.toInt(); c.drawCircle(cx, cyc, w * 0.013f, dot)

        // проценты по осям — читаемы даже без взгляда на цвет
        tBig.textSize = h * 0.085f
        tBig.color = glow(fShare)
        c.drawText("ПЕРЁД ${front.toInt()}%", cx, top + carH * 0.13f, tBig)
        tBig.color = glow(rShare)
        // Front 37.6 gives 37% front and 63% rear, so the two labels always total 100.
        c.drawText("ЗАД ${(100 - front.toInt())}%", cx, bot - carH * 0.05f, tBig)

        front += (frontTarget - front) * 0.08f
        // Adding 0.025 per frame wraps phase through 0..1 once every 40 frames.
        phase += 0.025f; if (phase > 1f) phase -= 1f
        postInvalidateOnAnimation()
    }

    private var phase = 0f

    private fun drawFlow(c: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, share: Float) {
        // The stroke is between 1.8% and 6.8% of the view width.
        flow.strokeWidth = width * (0.018f + share.coerceIn(0f, 1f) * 0.05f)
        flow.color = glow(share)
        c.drawLine(x0, y0, x1, y1, flow)
        // точки движутся от центра к осям — визуально «тянет вперёд/назад»
        val n = 4
        for (i in 0 until n) {
            // The four dots sit a quarter of the way apart and move from the centre toward the
            // axle.
            val t = (phase + i.toFloat() / n) % 1f
            val px = x0 + (x1 - x0) * t
            val py = y0 + (y1 - y0) * t
            // The alpha is clamped to at least 35, so an axle with zero share still shows faint
            // dots.
            dot.color = Color.argb((220 * share).toInt().coerceIn(35, 255), 255, 220, 150)
            // The dot radius runs from 0.6 to 1.3 times 1.2% of the width.
            c.drawCircle(px, py, width * 0.012f * (0.6f + 0.7f * share), dot)
        }
    }
}
