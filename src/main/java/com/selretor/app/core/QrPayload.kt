package com.selretor.app.core

/** The generator's QR text, e.g. `M5;b=1765900000;o=-1234;u=850;i=1000` (`;s=` only with a signal). Instances are immutable. */
data class QrPayload(
    val beat: Long,          // beat index
    val offsetUs: Long,      // offset (µs)
    val uncertUs: Long,      // ± uncertainty (µs)
    val intervalMs: Long,    // nominal beat interval (ms)
    val signal: String,      // empty when absent
) {
    fun encode(): String = "M5" +
            ";b=$beat" + ";o=$offsetUs" + ";u=$uncertUs" + ";i=$intervalMs" +
            if (signal.isNotEmpty()) ";s=$signal" else ""

    /** UTC wall ns the target should play at. */
    fun sentUtcNs(): Long = beat * intervalMs * 1_000_000L + offsetUs * 1000L

    companion object {
        fun parse(s: String): QrPayload? {
            if (!s.startsWith("M5;")) return null
            val kv = s.split(';').drop(1).mapNotNull { it.split('=', limit = 2).let { p -> if (p.size == 2) p[0] to p[1] else null } }.toMap()
            return try { QrPayload(
            kv["b"]!!.toLong(), kv["o"]!!.toLong(),
                kv["u"]!!.toLong(), kv["i"]!!.toLong(), kv["s"] ?: ""
        ) } catch (_: Exception) { null } }
    }
}
