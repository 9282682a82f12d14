/*
 * Pairs audio onset timestamps in nanoseconds with the nearest video timestamps and keeps a
 * rolling window of their offsets for stats. Producers add stamps, and process is called with the
 * current time. All methods synchronize on the engine.
 */
package com.selretor.app.core

import kotlin.math.abs

class SyncEngine(var intervalNs: Long, var keep: Int = 20) {
    private val audio = ArrayDeque<Long>()
    private val video = ArrayDeque<Long>()
    private val offsets = ArrayDeque<Double>() // ms, A - V
    var audioCount = 0; private set
    var videoCount = 0; private set
    var unmatched = 0; private set
    var lastOffsetMs: Double? = null; private set

    @Synchronized fun addAudio(t: Long) { audio.addLast(t); audioCount++ }
    @Synchronized fun addVideo(t: Long) { video.addLast(t); videoCount++ }
    @Synchronized fun reset() { audio.clear(); video.clear(); offsets.clear();
        audioCount = 0; videoCount = 0; unmatched = 0; lastOffsetMs = null }

    /** Pairs each old enough audio onset with the nearest video timestamp; returns the pairs (audioNs, videoNs). */
    @Synchronized fun process(nowNs: Long): List<Pair<Long, Long>> {
        val pairs = mutableListOf<Pair<Long, Long>>()
        val half = intervalNs / 2
        // An audio onset waits until half the interval plus 250 ms has passed, so later video
        // stamps can still arrive; with a 1 s interval, that is 750 ms.
        while (audio.isNotEmpty() && nowNs > audio.first() + half + 250_000_000) {
            val a = audio.removeFirst()
            var best: Long? = null
            for (v in video) if (best == null || abs(v - a) < abs(best - a)) best = v
            // A match farther than half the interval is counted as unmatched, and that audio onset
            // is discarded.
            if (best != null && abs(best - a) < half) {
                // The offset in milliseconds is positive when the audio comes after the video.
                val off = (a - best) / 1e6
                pairs.add(a to best)
                offsets.addLast(off); while (offsets.size > keep) offsets.removeFirst()
                lastOffsetMs = off
                // The matched video and all earlier ones are removed, so no video stamp is paired
                // twice.
                while (video.isNotEmpty() && video.first() <= best) video.removeFirst()
            } else unmatched++
        }
        // growth guard: drops video stamps left without audio for 3 s
        while (video.isNotEmpty() && nowNs - video.first() > 3_000_000_000) video.removeFirst()
        return pairs
    }

    @Synchronized fun stats(): Stats? = Stats.of(offsets.toList())
}
