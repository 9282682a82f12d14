package com.selretor.app.core

/**
 * Flash onset detector working on per-frame brightness. It triggers only when the brightness
 * range within the window is at least minContrast. A flash is a rise across the mid-level
 * between the darkest and brightest frame in the window; the onset is interpolated inside
 * the frame where the rise happened.
 */
class FlashDetector(
    var refractoryNs: Long = 400_000_000L,      // minimum gap between two onsets
    private val windowNs: Long = 3_000_000_000L,
    private val minContrast: Double = 20.0,     // minimum brightness range in the window
) {
    data class Frame(val startNs: Long, val exposureNs: Long, val brightness: Double)

    private val hist = ArrayDeque<Frame>()
    private var lastOnset = Long.MIN_VALUE / 4
    @Volatile var contrast: Double = 0.0; private set

    fun push(f: Frame): Long? {
        hist.addLast(f)
        // Trimming is by start time, but at least two frames always stay, even across a long gap.
        while (hist.size > 2 && f.startNs - hist.first().startNs > windowNs) hist.removeFirst()
        // Four frames are needed so that p2, p1 and cur exist, plus at least one more for the
        // range.
        if (hist.size < 4) return null
        var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        for (h in hist) { if (h.brightness < lo) lo = h.brightness; if (h.brightness > hi) hi = h.brightness }
        contrast = hi - lo
        if (contrast < minContrast) return null
        // only the rising edge is detected: p2 at or below the mid-level, p1 above it
        val thr = lo + 0.5 * contrast
        // The edge is judged on p2 and p1, with cur as the bright reference, so an onset is
        // reported one frame late.
        val n = hist.size; val cur = hist[n - 1]; val p1 = hist[n - 2]; val p2 = hist[n - 3]
        if (p1.brightness > thr && p2.brightness <= thr) {
            // levels of p2 and p1 relative to the window minimum and the bright level (0..1)
            val lmax = Math.max(p1.brightness, cur.brightness)
            val lmin = lo
            val rng = lmax - lmin
            if (rng <= 0) return null
            val lvl2 = ((p2.brightness - lmin) / rng).coerceIn(0.0, 1.0)
            val lvl1 = ((p1.brightness - lmin) / rng).coerceIn(0.0, 1.0)
            // the lit fraction of a frame places the onset inside its exposure
            val onset = if (lvl2 > 0.08)
                // With lvl2 = 0.3, the pulse was lit for the last 30% of p2, so the onset is
                // placed 70% into its exposure.
                p2.startNs + (p2.exposureNs * (1.0 - lvl2)).toLong()     // pulse begins in p2: its measured fraction
            else if (lvl1 < 0.92) p1.startNs + (p1.exposureNs * (1.0 - lvl1)).toLong()   // pulse begins in p1
            else {
                val p2End = p2.startNs + p2.exposureNs          // end of p2's exposure
                // p2 was dark and p1 fully lit, so the pulse began between the two exposures.
                if (p2End < p1.startNs) (p1.startNs + p2End) / 2 else p1.startNs   // middle of the gap between the two frames
            }
            // refractory: ignore onsets too close to the previous one
            if (onset - lastOnset < refractoryNs) return null
            lastOnset = onset
            return onset
        }
        return null
    }
}
