package com.selretor.app.core

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Period recovery from tick arrival times.
 *
 * Each arrival is assigned the nearest whole beat index at the nominal spacing,
 * and a least-squares line u ≈ u0 + u1·k is fitted to arrival time against beat
 * index. The slope u1 is the measured period and u0 the time of beat zero.
 */
object PhaseFit {

    /** Two-pass least-squares fit with outlier rejection. Inputs: arrival times (ns). */
    fun fit(times: List<Long>, nominalNs: Long): Result? {
        if (times.size < 4) return null
        val t0 = times[0]
        var pts = times.map { ((it - t0).toDouble() / nominalNs).roundToLong().toDouble() to (it - t0).toDouble() } // (beat index, offset ns)
        if (pts.map { it.first }.distinct().size != pts.size) return null

        repeat(2) { stage ->
            val (u0, u1) = line(pts)
            val res = pts.map { (x, y) -> y - (u0 + u1 * x) }
            if (stage == 0) {
                pts = pts.filterIndexed { i, _ -> abs(res[i]) < 5e6 }.let {
                    if (it.size >= 4) it else pts
                }
            } else {
                val period = u1
                if (abs(period / nominalNs - 1) > 0.01) return null   // >1% → no signal
                val rms = sqrt(res.sumOf { it * it } / res.size) / 1e6 // ms
                return Result(t0 + u0.toLong(), period, rms, pts.size)
            }
        }
        return null
    }

    data class Result(
        val t0Ns: Long,
        val periodNs: Double,
        val residualMs: Double,
        val used: Int,
    ) {
        fun ppm(nominalNs: Long) = (periodNs / nominalNs - 1) * 1e6
    }

    /** Ordinary least-squares line; returns (intercept, slope). */
    private fun line(p: List<Pair<Double, Double>>): Pair<Double, Double> {
        val n = p.size
        val meanX = p.sumOf { it.first } / n
        val meanY = p.sumOf { it.second } / n
        var sxx = 0.0; var sxy = 0.0
        for ((x, y) in p) { sxx += (x - meanX) * (x - meanX); sxy += (x - meanX) * (y - meanY) }
        val b = sxy / sxx
        return (meanY - b * meanX) to b
    }
}
