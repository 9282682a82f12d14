/*
 * Draws a rolling line plot of up to 300 values, centred on their median and scaled so the
 * furthest point stays inside the view. add and clear are synchronized with onDraw and request a
 * redraw through postInvalidate, so they may be called off the UI thread.
 */
package com.selretor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

import com.selretor.app.core.Stats

import kotlin.math.abs
import kotlin.math.max

class DelayGraph(ctx: Context) : View(ctx) {
    private val pts = ArrayDeque<Double>()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3DDC84.toInt(); strokeWidth = 4f; style = Paint.Style.STROKE }
    private val grid = Paint().apply { color = 0xFF232A34.toInt(); strokeWidth = 2f }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8A93A0.toInt(); textSize = 30f }

    @Synchronized fun add(v: Double) {
        pts.addLast(v); while (pts.size > 300) pts.removeFirst(); postInvalidate()
    }

    @Synchronized fun clear() { pts.clear(); postInvalidate() }

    @Synchronized override fun onDraw(c: Canvas) {
        c.drawColor(0xFF1A1F27.toInt())
        if (pts.size < 2) return
        val med = Stats.median(pts.toList())
        val maxDev = pts.maxOf { abs(it - med) }
        // Half-height of the plot in the data's units: 20% headroom over the largest deviation,
        // never below 2. Deviations up to 5 give a span of 6.
        val span = max(2.0, maxDev * 1.2)
        val w = width.toFloat(); val h = height.toFloat()
        c.drawLine(0f, h / 2, w, h / 2, grid)
        val path = Path()
        pts.forEachIndexed { i, v ->
            val x = i * w / 299f
            // A value one span above the median lands 5% below the top edge.
            val y = (h / 2 - ((v - med) / span) * h / 2 * 0.9).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        c.drawPath(path, line)
        c.drawText("±%.1f ms".format(span), 12f, 36f, label)
    }
}
