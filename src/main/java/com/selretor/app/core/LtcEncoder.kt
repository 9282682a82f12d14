package com.selretor.app.core

/** Generates an LTC waveform (±1 half-bit levels) locked to wall-clock time. */
class LtcEncoder(val fps: Int) {
    var user = 0L
    private var curFrame = Long.MIN_VALUE
    private val half = IntArray(160)

    /** Level at a global wall-clock time (ns). */
    fun levelAt(utcNs: Long): Int {
        val sec = Math.floorDiv(utcNs, 1_000_000_000L)   // floor, not truncate: negative times must not wrap
        val rem = utcNs - sec * 1_000_000_000L
        val frame = sec * fps + (fps * rem) / 1_000_000_000L
        if (frame != curFrame) build(frame)
        return half[((rem * fps) % 1_000_000_000L * 160 / 1_000_000_000L).toInt()]
    }

    /** Build the 2×80 half-bit states for a frame. */
    private fun build(frame: Long) {
        curFrame = frame
        val fod = Math.floorMod(frame, fps * 86400L)
        val b = Ltc.bits(Ltc.tcOf(fod, fps, user), fps)
        var lvl = 1
        for (i in 0 until 80) {
            lvl = -lvl; half[i * 2] = lvl
            if (b[i] == 1) lvl = -lvl
            half[i * 2 + 1] = lvl
        }
    }
}
