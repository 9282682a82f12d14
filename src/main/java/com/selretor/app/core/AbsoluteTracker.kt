package com.selretor.app.core

/**
 * Absolute-timing tracker.
 *
 *   camera flash V   (camera clock)
 *   QR payload       carries sentUtc
 *   video[ms] = ( V + ntpOffset - sentUtc ) / 1e6
 *   audio onset A    paired with flash V
 *   audio[ms] = videoMs + (A - V)/1e6
 */
class AbsoluteTracker(
    var intervalNs: Long,
    private val keep: Int = 20,
) {
    private class Flash(val v: Long) {
        var payload: QrPayload? = null
        var videoMs: Double? = null
    }
    private val flashes = ArrayDeque<Flash>()
    private val qrs = ArrayDeque<Pair<Long, QrPayload>>()
    private val pairs = ArrayDeque<Pair<Long, Long>>()     // (audioNs, flashNs)
    private val video = ArrayDeque<Double>()
    private val audio = ArrayDeque<Double>()
    var lastPayload: QrPayload? = null; private set
    var lastQrNs: Long = 0L; private set
    var qrCount: Int = 0; private set

    @Synchronized fun addFlash(v: Long) { flashes.addLast(Flash(v)); while (flashes.size > 30) flashes.removeFirst() }
    /** QR payload seen in the frame with sensor timestamp frameNs. */
    @Synchronized fun addQr(frameNs: Long, p: QrPayload) {
        qrs.addLast(frameNs to p); while (qrs.size > 60) qrs.removeFirst()
        lastPayload = p; lastQrNs = frameNs; qrCount++
    }
    @Synchronized fun addPair(a: Long, v: Long) { pairs.addLast(a to v); while (pairs.size > 30) pairs.removeFirst() }
    /**
     * lastPayload, lastQrNs and qrCount survive a reset.
     */
    @Synchronized fun reset() { flashes.clear(); qrs.clear(); pairs.clear(); video.clear(); audio.clear() }

    @Synchronized fun compute(ntpOffsetNs: Long?) {
        if (ntpOffsetNs == null) return
        // 1) each flash gets the first QR seen between V + 60ms and V + intervalNs - 60ms.
        //    If none, the flash has no videoMs yet.
        val lo = 60_000_000L
        for (f in flashes) {
            // The payload is looked up once per flash and then kept. The window skips the first
            // and last 60 ms of the flash interval. With intervalNs = 500 ms, a QR counts only
            // between V + 60 ms and V + 440 ms.
            if (f.payload == null) f.payload = qrs.firstOrNull { it.first > f.v + lo && it.first < f.v + intervalNs - lo }?.second
            val p = f.payload ?: continue
            // Each flash adds one video sample, so repeated compute calls do not add duplicates.
            if (f.videoMs != null) continue
            val ms = (f.v + ntpOffsetNs - p.sentUtcNs()) / 1_000_000.0
            f.videoMs = ms; video.addLast(ms); while (video.size > keep) video.removeFirst()
        }
        // 2) audio = videoMs + (A - V)/1e6 ; consume the pair
        val iter = pairs.iterator()
        while (iter.hasNext()) {
            val (a, v) = iter.next()
            val vm = flashes.firstOrNull { it.v == v }?.videoMs
            // A pair is removed only once its flash has videoMs. Otherwise it is retried on the
            // next compute until the 30-entry cap drops it.
            if (vm != null) { audio.addLast(vm + (a - v) / 1_000_000.0); while (audio.size > keep) audio.removeFirst(); iter.remove() }
        }
    }

    @Synchronized fun videoStats(): Stats? = Stats.of(video.toList())
    @Synchronized fun audioStats(): Stats? = Stats.of(audio.toList())
}
