package com.selretor.app.core

import kotlin.math.abs
import kotlin.math.log10

/** Streaming biphase-mark decoder: feed PCM samples, get decoded frames (time BCD + user bits) + signal level. */
class LtcDecoder(fps: Int, sr: Int) {
    data class Frame(val tc: Ltc.Tc, val startSample: Double)
    var framesDecoded = 0; private set
    var errors = 0; private set
    /** Peak level of the DC-removed input, dBFS. */
    @Volatile var levelDb = -120.0; private set
    private val bitLen = sr.toDouble() / (fps * 80)
    private var dc = 0.0           // DC blocker (simple 1-pole high-pass)
    private var peak = 0.0         // adaptive level
    private var prevV = 0.0        // previous sample — the zero-crossing (edge) phase is interpolated from it
    private var lastZero = Double.NaN
    private var lastEdge = Double.NaN
    private var sign = 0
    private var idx = 0L
    private var halfPending = false
    private var halfStart = 0.0
    private var count = 0
    private val bitVal = IntArray(80)
    private val bitStart = DoubleArray(80)

    fun push(data: FloatArray, n: Int): List<Frame> {
        var out: ArrayList<Frame>? = null
        for (i in 0 until n) {
            val x = data[i].toDouble()
            dc += (x - dc) * 0.0005           // low-frequency high-pass (removes DC/rumble), keeps LTC intact
            val v = x - dc
            val av = abs(v)
            peak = if (av > peak) av else peak * 0.9997     // slow decay so dropouts recover
            if (idx % 480 == 0L) levelDb = 20 * log10(peak + 1e-9)
            // Zero crossing, interpolated to sub-sample precision
            var fr = 0.0
            if ((prevV < 0 && v >= 0) || (prevV > 0 && v <= 0)) { fr = if (prevV != v) prevV / (prevV - v) else 0.0; lastZero = (idx - 1) + fr }
            prevV = v
            // Dead-zone sign on the signed value (±25% of peak hysteresis), so noise hovering around zero
            // doesn't produce phantom edges.
            val thr = peak * 0.25
            val s = if (v > thr) 1 else if (v < -thr) -1 else sign
            if (s != sign && sign != 0 && !lastZero.isNaN() && peak > 1e-4) {
                // Edge placed at the last interpolated zero crossing.
                edge(lastZero)?.let { (out ?: ArrayList<Frame>().also { a -> out = a }).add(it) }
            }
            if (s != 0) sign = s
            idx++
        }
        return out ?: emptyList()
    }

    /** Drop a partial/desynced bit accumulator; called on any structural break. */
    private fun reset() { count = 0; halfPending = false }

    private fun edge(t: Double): Frame? {
        val prev = lastEdge; lastEdge = t
        if (prev.isNaN()) return null
        val d = t - prev
        if (d < bitLen * 0.3 || d > bitLen * 1.4) { if (count > 0) errors++; reset(); return null }   // noise burst
        if (d > bitLen * 0.75) {       // ~full cell: bit-0 (level constant across it); a pending half = corruption
            if (halfPending) { errors++; reset() }
            return addBit(0, prev)
        }
        if (!halfPending) { halfPending = true; halfStart = prev; return null }
        halfPending = false
        return addBit(1, halfStart)
    }

    private fun addBit(b: Int, start: Double): Frame? {
        if (count == 80) {            // slide the window one bit at a time until sync aligns
            System.arraycopy(bitVal, 1, bitVal, 0, 79)
            System.arraycopy(bitStart, 1, bitStart, 0, 79)
            count = 79
        }
        bitVal[count] = b; bitStart[count] = start; count++
        if (count < 80) return null
        for (i in 0 until 16) if (bitVal[64 + i] != Ltc.SYNC[i]) return null
        val tc = Ltc.parse(bitVal)
        if (tc == null) { errors++; count = 0; return null }     // sync matched but digits invalid — discard
        val f = Frame(tc, bitStart[0])
        count = 0
        framesDecoded++
        return f
    }
}
