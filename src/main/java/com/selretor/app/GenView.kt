/*
 * A custom Android view that paints a full-screen display: a background color, a centered headline
 * and subline, an optional mirrored caption and, on a dark background only, a circular tick dial.
 * Callers set the public fields and must request a redraw themselves, since onDraw simply reads
 * them on each pass. drawDial highlights the tick matching phase, then fills the dial center with
 * either a QR bit matrix or the current tick number. Both Paint objects are reused across draws,
 * so each step sets the color and size it needs.
 */
package com.selretor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View
import com.google.zxing.common.BitMatrix
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class GenView(ctx: Context): View(ctx) {
    var tc = ""; var sub=""; var white=false; var mirrorText: String? = null; var doneColor: Int? = null
    var phase: Double? = null; var qr: BitMatrix? = null
    var ticks = 25; var majorEvery = 5
    private val dial = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE; textAlign = Paint.Align.CENTER }
    override fun onDraw(c: Canvas) {
        // A non-null doneColor overrides the white or black background.
        c.drawColor(doneColor ?: if (white) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        // White mode skips the dial entirely, so phase and qr have no visible effect there.
        if (!white) drawDial(c)
        p.color = if(white) 0xFF000000.toInt() else 0xFF9AA0A6.toInt(); p.textSize = width*0.11f; c.drawText(tc, width/2f, height*.10f, p)
        p.textSize = width*0.04f; c.drawText(sub, width/2f, height*.10f+width*0.07f, p)
        mirrorText?.let {
            // Horizontally mirrored text near the bottom.
            c.save(); c.scale(-1f, 1f, width/2f, height/2f)
            p.textSize = width*0.075f; p.color = if (white && doneColor == null) 0xFF444444.toInt() else 0xFFB0B6BE.toInt()
            c.drawText(it, width/2f, height*0.86f, p); c.restore()
        }
    }
    private fun drawDial(c: Canvas) {
        val cx=width/2f; val cy=height*0.48f; val r=min(width,height)*0.40f
        // phase is a fraction of a turn: 0.5 with 25 ticks gives tick 12; null gives -1, which
        // matches no tick.
        val cur = phase?.let{ (it*ticks).toInt() } ?: -1
        val arc=(2*r*PI/ticks).toFloat()
        dial.style=Paint.Style.STROKE; dial.strokeCap=Paint.Cap.ROUND
        // Width is capped at 55% of the spacing between ticks so the rounded caps stay apart.
        dial.strokeWidth=minOf(arc*0.55f, r*0.08f)
        for (i in 0 until ticks) {
            // Tick 0 sits at the top and the count runs clockwise, because screen y grows
            // downward.
            val a=Math.toRadians(-90.0+i*360.0/ticks); val r1: Float; val r2: Float
            if (i%majorEvery==0) { r1=r*0.80f; r2=r*0.97f } else { r1=r*0.85f; r2=r*0.97f }
            // Tick 0 is always red and turns brighter when it is the current tick.
            dial.color = when { i==0 && i==cur -> 0xFFFF5252.toInt(); i==0 -> 0xFF8E2A28.toInt(); i==cur -> 0xFFFFFFFF.toInt(); else -> 0xFF22272E.toInt() }
            c.drawLine(cx+cos(a).toFloat()*r1, cy+sin(a).toFloat()*r1, cx+cos(a).toFloat()*r2, cy+sin(a).toFloat()*r2, dial)
        }
        dial.style=Paint.Style.FILL; dial.color=0xFFE53935.toInt()
        val path=Path(); path.moveTo(cx, cy-r*1.03f); path.lineTo(cx-r*0.06f, cy-r*1.15f); path.lineTo(cx+r*0.06f, cy-r*1.15f); path.close()
        c.drawPath(path, dial)
        val m = qr
        if (m != null) {
            val size=r*0.86f; val cell=size/m.width
            val x0=cx-size/2f; val y0=cy-size/2f
            dial.color=0xFFFFFFFF.toInt(); c.drawRect(x0,y0,x0+size,y0+size,dial)
            dial.color=0xFF000000.toInt()
            // The extra half pixel makes neighbouring cells overlap, which avoids hairline gaps
            // between them.
            for (yy in 0 until m.height) for (xx in 0 until m.width) if (m.get(xx,yy)) c.drawRect(x0+xx*cell, y0+yy*cell, x0+(xx+1)*cell+.5f, y0+(yy+1)*cell+.5f, dial)
        } else {
            p.textSize=r*0.30f; p.color=0xFF5F6670.toInt()
            if (cur>=0) c.drawText("%02d".format(cur), cx, cy+r*0.10f, p)
        }
    }
}
