/*
 * Summarises a list of samples after dropping outliers. Values farther from the median than three
 * scaled median absolute deviations are excluded, with the limit never below 2.0, before the mean,
 * sample deviation and extremes are computed.
 */
package com.selretor.app.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

data class Stats(val n: Int, val used: Int, val mean: Double, val median: Double,
                 val min: Double, val max: Double, val std: Double) {
    companion object {
        fun of(values: List<Double>): Stats? {
            if (values.isEmpty()) return null
            val med = median(values)
            val mad = median(values.map { abs(it - med) }) * 1.4826
            // For example, with 5, 5, 5, 9 the deviation is 0, so the limit is 2.0 and 9 is
            // dropped.
            val lim = max(3 * mad, 2.0)
            // If every value is dropped, the full list is kept, so min and max never run on an
            // empty list.
            val clean = values.filter { abs(it - med) <= lim }.ifEmpty { values }
            val mean = clean.average()
            val std = if (clean.size > 1)
                sqrt(clean.sumOf { (it - mean) * (it - mean) } / (clean.size - 1)) else 0.0
            // n counts all inputs and used counts the kept ones; the median is taken again over
            // the kept values.
            return Stats(values.size, clean.size, mean, median(clean), clean.min(), clean.max(), std)
        }
        fun median(v: List<Double>): Double {
            val s = v.sorted(); val m = s.size / 2
            return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
        }
    }
}
