/*
 * Draws a measured audio offset in milliseconds on a circular dial scaled in frames, with a green
 * band from -40 to +60 ms. Callers set targetMs, lastMs, fpsLabel, frameMs and the flash/beep
 * deadlines; onDraw eases the shown value toward targetMs across frames. It then draws the ring,
 * pointer, tick scale, numeric readouts, status text and two indicator pills. The view schedules
 * its own redraws while the value is still easing and while a pill is lit.
 */
package com.selretor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class OffsetDial(ctx: Context) : View(ctx) {

    var targetMs: Double? = null          // null = waiting
    var lastMs: Double? = null            // dot of the previous measurement
    var fpsLabel: String = "25"
    /**
     * flashUntil and beepUntil are SystemClock.uptimeMillis deadlines; each matching pill stays
     * lit until its deadline passes.
     */
    var flashUntil = 0L
    var beepUntil = 0L

    /**
     * shown eases toward targetMs across frames. When hasShown is false, the next target is taken
     * at once instead of eased.
     */
    private var shown = 0.0
    private var hasShown = false

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val f = RectF()

    /**
     * Milliseconds per frame, which sets the scale at 15° per frame. With 40 ms, +80 ms gives -90
     * + 2 × 15 = -60°. Offsets beyond ±12 frames clamp to ±90°, and both ends meet at the bottom.
     */
    var frameMs = 40.0

    // scale: ±12 frames = 180°, 0 at the top; inR37 = -40..+60 ms
    private fun angle(ms: Double): Float =
        (-90.0 + (ms / frameMs).coerceIn(-12.0, 12.0) * 15.0).toFloat()
    /**
     * Inclusive bounds; inside them, the pointer arc and the big number are green, otherwise
     * orange.
     */
    private fun inR37(ms: Double) = ms >= -40.0 && ms <= 60.0

    override fun onDraw(c: Canvas) {
        val min = minOf(width, height).toFloat()
        val cx = width / 2f; val cy = height / 2f
        // The ring radius is 90% of half the shorter side, and the stroke width w is 11% of that
        // radius.
        val r = min / 2f * 0.90f
        val w = r * 0.11f
        f.set(cx - r, cy - r, cx + r, cy + r)

        // smoothing
        val t = targetMs
        if (t == null) hasShown = false else {
            if (!hasShown) { shown = t; hasShown = true }
            else shown += (t - shown) * 0.18
            if (abs(t - shown) > 0.05) postInvalidateOnAnimation()
        }

        // background + ring
        fill.color = 0xFF12171E.toInt(); c.drawCircle(cx, cy, r + w * 0.9f, fill)
        ring.strokeWidth = w; ring.color = 0xFF232A34.toInt()
        c.drawArc(f, 0f, 360f, false, ring)
        ring.color = 0xFF1E5B3C.toInt()
        // With frameMs 40, this arc starts at -105° and sweeps 37.5°.
        c.drawArc(f, angle(-40.0), angle(60.0) - angle(-40.0), false, ring)  // -40..+60 ms zone

        // pointer arc: from 0 to the offset
        if (t != null) {
            ring.strokeWidth = w * 0.45f
            ring.color = if (inR37(shown)) 0xFF3DDC84.toInt() else 0xFFFFA726.toInt()
            // The sweep is negative for early offsets, so the arc grows counterclockwise from the
            // top.
            c.drawArc(f, -90f, angle(shown) + 90f, false, ring)
        }

        // scale: a tick per frame, numbers every 4 frames
        txt.typeface = Typeface.DEFAULT
        txt.textSize = r * 0.085f
        txt.color = 0xFF8A93A0.toInt()
        for (fr in -12..12) {
            val a = Math.toRadians(angle(fr * frameMs).toDouble())
            // There are 25 ticks from -12 to +12 frames. Even frames get longer, thicker ticks,
            // and frame 0 is drawn brighter.
            val major = fr % 2 == 0
            val r1 = r - w * (if (major) 0.95f else 0.75f); val r2 = r - w * 0.55f
            tick.strokeWidth = r * (if (major) 0.014f else 0.008f)
            tick.color = if (fr == 0) 0xFFE6E9EE.toInt() else 0xFF8A93A0.toInt()
            c.drawLine(cx + r1 * cos(a).toFloat(), cy + r1 * sin(a).toFloat(),
                       cx + r2 * cos(a).toFloat(), cy + r2 * sin(a).toFloat(), tick)
            if (fr % 4 == 0 && fr != -12) { // -12 and 12 coincide
                val rl = r - w * 1.75f
                val lab = when { fr == 0 -> "0"; fr == 12 -> "±12"
                                 fr > 0 -> "+$fr"; else -> "$fr" }
                // Shifting by 0.35 × textSize roughly centres the label vertically on its angle.
                c.drawText(lab, cx + rl * cos(a).toFloat(), cy + rl * sin(a).toFloat() + txt.textSize * 0.35f, txt)
            }
        }
        txt.textSize = r * 0.065f
        c.drawText("EARLY", cx - r * 0.5f, cy - r * 0.5f, txt)
        c.drawText("LATE", cx + r * 0.5f, cy - r * 0.5f, txt)

        // previous measurement (dot) + current pointer
        lastMs?.let { last ->
            val a = Math.toRadians(angle(last).toDouble())
            fill.color = 0xAAFFFFFF.toInt()
            // The previous result sits on the ring itself, at the raw lastMs value without easing.
            c.drawCircle(cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat(), w * 0.22f, fill)
        }
        t?.let {
            val a = Math.toRadians(angle(shown).toDouble())
            tick.color = 0xFFE6E9EE.toInt(); tick.strokeWidth = r * 0.022f
            val rIn = r * 0.40f; val rOut = r + w * 0.5f
            c.drawLine(cx + rIn * cos(a).toFloat(), cy + rIn * sin(a).toFloat(),
                       cx + rOut * cos(a).toFloat(), cy + rOut * sin(a).toFloat(), tick)
        }

        // big number (offset)
        txt.color = when {
            t == null -> 0xFF8A93A0.toInt()
            inR37(shown) -> 0xFF3DDC84.toInt()
            else -> 0xFFFFA726.toInt()
        }
        txt.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        txt.textSize = r * 0.26f
        // Signed and rounded to whole ms, so 12.4 shows as +12.
        val big = if (t == null) "—" else "%+.0f".format(shown)
        c.drawText(big, cx, cy + r * 0.02f, txt)

        // unit line: ms · frames · fields (25 / 29.97) or ms · frames @ fps
        txt.typeface = Typeface.DEFAULT
        txt.textSize = r * 0.09f
        txt.color = 0xFFE6E9EE.toInt()
        val unit = when {
            t == null -> "ms"
            // Fields are counted as two per frame: with shown 20 and frameMs 40, this reads +0.50
            // fr and +1.0 fields.
            fpsLabel == "25" || fpsLabel == "29.97" -> "ms  ·  %+.2f fr  ·  %+.1f fields"
                .format(shown / frameMs, shown * 2.0 / frameMs)
            else -> "ms   ·   %+.2f fr @ %s".format(shown / frameMs, fpsLabel)
        }
        c.drawText(unit, cx, cy + r * 0.15f, txt)

        // status, small
        txt.textSize = r * 0.075f
        txt.color = 0xFF8A93A0.toInt()
        val st = when {
            t == null -> "waiting for flash + beep"
            // Within 1 ms of zero counts as in sync; a positive offset is shown as audio late.
            abs(shown) < 1.0 -> "IN SYNC"
            shown > 0 -> "AUDIO LATE"
            else -> "AUDIO EARLY"
        }
        c.drawText(st, cx, cy - r * 0.24f, txt)

        val now = SystemClock.uptimeMillis()
        pill(c, cx - r * 0.20f, cy + r * 0.38f, r, "FLASH", now < flashUntil)
        pill(c, cx + r * 0.20f, cy + r * 0.38f, r, "BEEP", now < beepUntil)
        // Redraws every 60 ms while a pill is lit, so it switches off soon after its deadline.
        if (now < flashUntil || now < beepUntil) postInvalidateDelayed(60)
    }

    private fun pill(c: Canvas, x: Float, y: Float, r: Float, label: String, on: Boolean) {
        val w = r * 0.34f; val h = r * 0.13f
        fill.color = if (on) 0xFF4FC3F7.toInt() else 0xFF232A34.toInt()
        // A corner radius of h/2 gives the pill fully rounded ends.
        c.drawRoundRect(x - w / 2, y - h / 2, x + w / 2, y + h / 2, h / 2, h / 2, fill)
        txt.textSize = r * 0.07f; txt.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        txt.color = if (on) 0xFF0E1116.toInt() else 0xFF8A93A0.toInt()
        c.drawText(label, x, y + txt.textSize * 0.35f, txt)
    }
}
