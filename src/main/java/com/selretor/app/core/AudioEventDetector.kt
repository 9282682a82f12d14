/*
 * Turns a stream of float samples into timed template matches. Each push writes samples into a
 * ring indexed by the absolute count written and sums energy over blocks of sr/1000 samples. The
 * first 200 blocks seed the noise floor; later blocks can arm one pending trigger. Once enough
 * samples follow that trigger, analyse scores every lag near it and push reports the best lag as
 * an Event.
 */
package com.selretor.app.core

import kotlin.math.abs
import kotlin.math.log10

/**
 * Cross-correlation audio event detector.
 *  Event = (matched-template peak sample index, quality). Ring buffer, adaptive energy trigger,
 *  then correlate the template in the -25ms..+10ms search window of the trigger and take the max.
 *  The absolute correlation is used, so the template polarity does not matter.
 */
class AudioEventDetector(
    private val template: FloatArray,
    private val sr: Int,
    var refractorySec: Double = 0.4,
    var minQuality: Double = 0.2,
) {
    data class Event(val sampleIndex: Long, val quality: Double)

    // ring buffer of 2^18 samples
    private val bufBits = 18
    private val bufSize = 1 shl bufBits
    /**
     * bufSize is a power of two, so masking wraps the absolute count: written 262145 maps to slot
     * 1.
     */
    private val mask = bufSize - 1L
    private val ring = FloatArray(bufSize)
    private var written = 0L

    private val blk = sr / 1000
    private var blkAcc = 0.0; private var blkCount = 0
    private var noise = 0.0; private var blocksSeen = 0
    private val warmupBlocks = 200
    private var pendingTrigger = -1L
    /**
     * MIN_VALUE/4 lets the first trigger pass the refractory check without the subtraction
     * overflowing.
     */
    private var lastEvent = Long.MIN_VALUE / 4

    // template norm, computed once
    private val templNorm = Math.sqrt(template.fold(0.0) { a, v -> a + v * v })
    /**
     * At 48000 Hz this is 1200 samples before and 480 after the trigger.
     */
    private val searchBefore = (sr * 0.025).toInt()   // search from 25ms before the trigger
    private val searchAfter = (sr * 0.010).toInt()    // to 10ms after it

    @Volatile var levelDb: Double = -120.0
        private set
    @Volatile var lastQuality: Double = 0.0
        private set

    fun push(data: FloatArray, n: Int): List<Event> {
        var out: MutableList<Event>? = null
        for (i in 0 until n) {
            ring[(written and mask).toInt()] = data[i]; written++
            val s = data[i]; blkAcc += s * s; blkCount++
            if (blkCount == blk) {
                val ms = blkAcc / blk; blkAcc = 0.0; blkCount = 0; blocksSeen++
                levelDb = levelDb * 0.9 + (10 * log10(ms + 1e-12)) * 0.1
                val blockStart = written - blk
                if (blocksSeen <= warmupBlocks) {
                    noise += (ms - noise) / blocksSeen
                } else {
                    // Example: with noise 1e-6, a block whose mean square is 2e-5 arms a trigger,
                    // if the last event is more than refractorySec*sr samples back.
                    if (pendingTrigger < 0 && blockStart - lastEvent > refractorySec * sr && ms > noise * 10.0 && ms > 1e-7) {
                        pendingTrigger = blockStart
                    }
                    if (pendingTrigger < 0) {
                        // The floor falls quickly and rises slowly, and it stays frozen while a
                        // trigger is pending so the event cannot raise it.
                        noise = if (ms < noise) noise * 0.9 + 0.1 * ms else noise * 0.9998 + 0.0002 * ms
                        if (noise < 1e-10) noise = 1e-10
                    }
                }
            }
            // Waits until the window at the latest searched lag is fully written.
            if (pendingTrigger >= 0 && written >= pendingTrigger + searchAfter + template.size) {
                val ev = analyse(pendingTrigger)
                pendingTrigger = -1
                if (ev != null) {
                    lastEvent = ev.sampleIndex
                    (out ?: ArrayList<Event>().also { out = it }).add(ev)
                } else {
                    // After a rejected match, the next trigger needs a block starting at least
                    // sr/20 samples past the current count.
                    lastEvent = written - (refractorySec * sr).toLong() + sr / 20
                }
            }
        }
        return out ?: emptyList()
    }

    private fun analyse(trigger: Long): Event? {
        // Lags are clamped so no window reads a ring slot that has already been overwritten.
        val from = maxOf(trigger - searchBefore, maxOf(0L, written - bufSize + template.size))
        val to = trigger + searchAfter
        var best = 0.0; var bestLag = -1L
        var lag = from
        while (lag <= to && lag + template.size <= written) {
            var acc = 0.0
            var idx = lag
            for (j in template.indices) { acc += template[j] * ring[(idx and mask).toInt()]; idx++ }
            val a = abs(acc)
            if (a > best) { best = a; bestLag = lag }
            lag++
        }
        if (bestLag < 0) return null
        // normalize: correlation / (|template| * |window|)  -> 0..1
        var e = 0.0; var idx = bestLag
        for (j in template.indices) { val v = ring[(idx and mask).toInt()]; e += v * v; idx++ }
        // By Cauchy-Schwarz q lies in 0..1. The 1e-12 keeps silence from dividing by zero.
        val q = best / (templNorm * Math.sqrt(e) + 1e-12)
        lastQuality = q
        return if (q >= minQuality) Event(bestLag, q) else null
    }
}
