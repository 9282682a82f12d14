package com.selretor.app.core

import kotlin.math.abs
import kotlin.math.round

/**
 * Linear/Longitudinal Timecode 80-bit frame codec.
 *
 * Bit layout (LSB-first): bits 0-3 frame units, 8-9 frame tens,
 * 16-19 sec units, 24-26 sec tens, 32-35 min units, 40-42 min tens, 48-51 hours
 * units, 56-57 hours tens, 64-79 sync word (SYNC[i] at slot 64+i).
 * The 32 user bits (eight 4-bit groups) carry MAGIC in the low 16 bits and the uncertainty in the high 16 bits.
 * The parity bit (slot 59 @25fps, 27 otherwise) is set so the total count of zeros in the frame is
 * even.
 */
object Ltc {
    const val MAGIC = 0x4D35L // "M5" — marks our LTC (uncertainty rides in the upper 16 bits)

    val SYNC = intArrayOf(0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1) // slots 64..79, LSB first
    private val UB = intArrayOf(4, 12, 20, 28, 36, 44, 52, 60)      // user-bit group starts

    data class Tc(val h: Int, val m: Int, val s: Int, val f: Int, val user: Long = 0) {
        override fun toString() = "%02d:%02d:%02d:%02d".format(h, m, s, f)
        fun frameOfDay(fps: Int): Long = ((h * 60L + m) * 60L + s) * fps + f
    }

    private fun multipleOf(video: Double, base: Double) = video / base >= 0.99 && abs(video / base - round(video / base)) < 0.01

    /** Pick the LTC framing rate that cleanly represents a video frame rate (drop-frame NOT used).
     *  25/50/75/100 → 25 fps; 23.976/24/47.952/48 → 24 fps; everything else (29.97/30/59.94/60) → 30 fps. */
    fun fpsFor(video: Double): Int = when {
        multipleOf(video, 25.0) -> 25   // 25, 50, 75, 100
        video < 24.5 -> 24              // 23.976 / 24
        abs(video - 48.0) < 0.1 || abs(video - 47.952) < 0.1 -> 24
        else -> 30                      // 30, 29.97, 59.94
    }

    /** Pack our sync metadata into the 32 LTC user bits: low 16 bits = MAGIC, high 16 bits = uncertainty in
     *  100 µs units (clamped to 0..0xFFFF). */
    fun userBits(uncertUs: Long): Long = MAGIC or ((uncertUs / 100).coerceIn(0, 0xFFFF) shl 16)

    /** Extract our uncertainty marker from decoded user bits, or null for non-M5 timecode (-> unknown). */
    fun uncertUsFrom(user: Long): Long? =
        if (user and 0xFFFF == MAGIC) ((user shr 16) and 0xFFFF) * 100 else null

    fun tcOf(frameOfDay: Long, fps: Int, user: Long): Tc {
        val f = (frameOfDay % fps).toInt()
        val s = frameOfDay / fps
        return Tc((s / 3600).toInt(), ((s / 60) % 60).toInt(), (s % 60).toInt(), f, user)
    }

    /** Encode a timecode to its 80-bit LTC frame (LSB order, 0/1 ints). */
    fun bits(tc: Tc, fps: Int): IntArray {
        val b = IntArray(80)
        fun put(start: Int, len: Int, v: Int) { for (i in 0 until len) b[start + i] = (v shr i) and 1 }
        put(0, 4, tc.f % 10); put(8, 2, tc.f / 10)
        put(16, 4, tc.s % 10); put(24, 3, tc.s / 10)
        put(32, 4, tc.m % 10); put(40, 3, tc.m / 10)
        put(48, 4, tc.h % 10); put(56, 2, tc.h / 10)
        for (g in 0 until 8) put(UB[g], 4, ((tc.user shr (g * 4)) and 0xF).toInt())
        for (i in 0 until 16) b[64 + i] = SYNC[i]
        val pc = if (fps == 25) 59 else 27
        b[pc] = 0
        if (b.count { it == 0 } % 2 == 1) b[pc] = 1
        return b
    }

    /** Parse an 80-bit frame including its user bits. Returns null if digits are out of range. */
    fun parse(b: IntArray): Tc? {
        fun get(start: Int, len: Int): Int { var v = 0; for (i in 0 until len) v = v or (b[start + i] shl i); return v }
        val f = get(8, 2) * 10 + get(0, 4)
        val s = get(24, 3) * 10 + get(16, 4)
        val m = get(40, 3) * 10 + get(32, 4)
        val h = get(56, 2) * 10 + get(48, 4)
        if (f > 29 || s > 59 || m > 59 || h > 23) return null
        var user = 0L; for (g in 0 until 8) user = user or (get(UB[g], 4).toLong() shl (g * 4))
        return Tc(h, m, s, f, user)
    }
}
