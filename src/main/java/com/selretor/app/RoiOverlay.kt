package com.selretor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Draws a center rectangle marking the region of interest. */
class RoiOverlay(ctx: Context) : View(ctx) {
    var boxScaleX: Float = 1f  // horizontal scale of the box
    var boxScaleY: Float = 1f  // vertical scale of the box
    /**
     * Built once so drawing allocates nothing per frame.
     */
    private val p = Paint().apply {
        style = Paint.Style.STROKE; strokeWidth = 5f
        color = 0xFF3DDC84.toInt()
    }
    /**
     * At scale 1 in a view 1080 wide, hw is 135, so the box is 270 px wide.
     */
    override fun onDraw(c: Canvas) {
        // Box spans a quarter of the view on each axis, scaled per axis.
        val hw = width * 0.125f * boxScaleX; val hh = height * 0.125f * boxScaleY
        c.drawRect(width / 2f - hw, height / 2f - hh, width / 2f + hw, height / 2f + hh, p)
    }
}
