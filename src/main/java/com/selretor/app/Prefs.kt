/*
 * Keeps the app's settings in a private SharedPreferences store behind typed properties, each read
 * with a default and written asynchronously through apply(). Some getters also clean up stored
 * values: the frame rate snaps to a known option, and an unknown signal name falls back to CHIRP.
 * The companion object holds the fixed option lists and helpers that turn a frame rate into a
 * flash length and menu labels.
 */
package com.selretor.app

import android.content.Context
import android.content.SharedPreferences
import com.selretor.app.core.SignalType
import kotlin.math.abs

class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("selretor", Context.MODE_PRIVATE)
    /**
     * The rate is stored as a Float, so 29.97 reads back as about 29.969999. The getter returns
     * the nearest FPS_OPTIONS entry when it lies within 0.01 of the stored value and the raw value
     * otherwise, which lets the exact matches in fpsMenuLabel succeed.
     */
    var fps: Double
        get() { val v = p.getFloat("fps", 25f).toDouble(); return FPS_OPTIONS.minByOrNull { abs(it - v) }?.takeIf { abs(it - v) < 0.01 } ?: v }
        set(v) = p.edit().putFloat("fps", v.toFloat()).apply()
    /**
     * runCatching covers a stored name that is not a SignalType constant, where valueOf throws.
     */
    var signal: SignalType
        get() = runCatching { SignalType.valueOf(p.getString("signal", SignalType.CHIRP.name)!!) }.getOrDefault(SignalType.CHIRP)
        set(v) = p.edit().putString("signal", v.name).apply()
    var intervalSec: Double
        get() = p.getFloat("interval", 1f).toDouble()
        set(v) = p.edit().putFloat("interval", v.toFloat()).apply()
    var distanceM: Double
        get() = p.getFloat("distance", 0f).toDouble()
        set(v) = p.edit().putFloat("distance", v.toFloat()).apply()
    /** Generator trim in ms. */
    var genTrimMs: Double
        get() = p.getFloat("genTrim", 0f).toDouble()
        set(v) = p.edit().putFloat("genTrim", v.toFloat()).apply()

    /** Whether NTP-anchored timing is used. */
    var ntpMode: Boolean
        get() = p.getBoolean("ntpMode", false)
        set(v) = p.edit().putBoolean("ntpMode", v).apply()
    /**
     * The setter trims surrounding whitespace, and the getter also guards against a null result.
     */
    var ntpServer: String
        get() = p.getString("ntpServer", "time.google.com") ?: "time.google.com"
        set(v) = p.edit().putString("ntpServer", v.trim()).apply()

    /** Zero offset in ms. */
    var zeroMs: Double
        get() = p.getFloat("zero", 0f).toDouble()
        set(v) = p.edit().putFloat("zero", v.toFloat()).apply()

    // Product / licensing
    var uses: Int
        get() = p.getInt("uses", 0)
        set(v) = p.edit().putInt("uses", v).apply()
    var licenseToken: String?
        get() = p.getString("licenseToken", null)
        set(v) = p.edit().putString("licenseToken", v).apply()
    var lastCheckinMs: Long
        get() = p.getLong("lastCheckin", 0L)
        set(v) = p.edit().putLong("lastCheckin", v).apply()
    /** Override API base; null when unset. */
    val apiBase: String?
        get() = p.getString("apiBase", null)
    var disclaimerSeen: Boolean
        get() = p.getBoolean("disclaimerSeen", false)
        set(v) = p.edit().putBoolean("disclaimerSeen", v).apply()

    /**
     * For example, flashFrames(25.0) is max(2, round(2.0)) = 2, and flashFrames(60.0) is max(2,
     * round(4.8)) = 5.
     */
    companion object {
        /** Broadcast / high-motion camera frame rates. */
        val FPS_OPTIONS = listOf(
            23.976, 24.0, 25.0, 29.97, 30.0, 48.0,
            50.0, 59.94, 60.0, 100.0, 119.88, 120.0,
        )
        val INTERVAL_OPTIONS = listOf(1.0, 2.0, 3.0)
        // Speed of sound in metres per second.
        const val SPEED_OF_SOUND = 343.0

        /** Number of frames a flash lasts: about 80 ms, at least 2. */
        fun flashFrames(fps: Double): Int = maxOf(2, Math.round(fps * 0.08).toInt())

        // Whole rates print without decimals, so 30.0 becomes "30". Others print three decimals
        // with trailing zeros removed, so 29.97 becomes "29.97".
        fun fpsLabel(f: Double): String =
            if (f % 1.0 == 0.0) f.toInt().toString() else "%.3f".format(f).trimEnd('0')

        /** Menu label: fps plus the formats it covers. */
        fun fpsMenuLabel(f: Double): String = when (f) {
            // These branches compare doubles exactly, so a rate that was not snapped to an option
            // falls through to the else branch.
            23.976 -> "23.976 (1080p / 2160p 23.98)"
            24.0 -> "24 (1080p / 2160p 24)"
            25.0 -> "25 (576i50 · 1080i50 · p25)"
            29.97 -> "29.97 (480i · 1080i59.94 · p29.97)"
            30.0 -> "30 (1080p / 2160p 30)"
            48.0 -> "48 (HFR cinema)"
            50.0 -> "50 (720p50 · 1080p50 · 2160p50)"
            59.94 -> "59.94 (720p · 1080p · 2160p 59.94)"
            60.0 -> "60 (1080p / 2160p 60)"
            100.0 -> "100 (2160p100 HFR)"
            119.88 -> "119.88 (2160p119.88 HFR)"
            120.0 -> "120 (2160p120 HFR)"
            else -> fpsLabel(f) + " fps"
        }
    }
}
