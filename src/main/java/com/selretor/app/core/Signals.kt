/*
 * Builds mono sample templates: a linear sweep or a steady tone, each with a 2 ms raised-cosine
 * fade at both ends.
 */
package com.selretor.app.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object Signals {
    const val SAMPLE_RATE = 48_000

    /** Template samples for the given signal type (mono, -1..1). */
    fun template(type: SignalType, sr: Int = SAMPLE_RATE): FloatArray = when (type) {
        SignalType.CHIRP -> chirp(sr, 0.05, 1000.0, 5000.0)
        SignalType.BEEP_880 -> tone(sr, 0.08, 880.0)
        SignalType.BEEP -> tone(sr, 0.08, 1000.0)
        SignalType.BEEP_1760 -> tone(sr, 0.08, 1760.0)
    }

    /**
     * Gain ramps 0→1 over the first f samples (96 at 48 kHz) and back down over the last f.
     */
    private fun fade(i: Int, n: Int, sr: Int): Double {
        val f = (sr * 0.002).toInt()
        return when {
            i < f -> 0.5 - 0.5 * cos(PI * i / f)
            i > n - 1 - f -> 0.5 - 0.5 * cos(PI * (n - 1 - i) / f)
            else -> 1.0
        }
    }

    fun chirp(sr: Int, dur: Double, f0: Double, f1: Double): FloatArray {
        val n = (sr * dur).toInt(); val k = (f1 - f0) / dur
        return FloatArray(n) { i ->
            val t = i.toDouble() / sr
            // Integrating frequency f0 + k·t gives this phase; 1–5 kHz over 0.05 s means k =
            // 80,000 Hz/s.
            val phase = 2 * PI * (f0 * t + 0.5 * k * t * t)
            (sin(phase) * fade(i, n, sr)).toFloat()
        }
    }

    fun tone(sr: Int, dur: Double, f: Double): FloatArray {
        val n = (sr * dur).toInt()
        return FloatArray(n) { i -> (sin(2 * PI * f * i / sr) * fade(i, n, sr)).toFloat() }
    }
}
