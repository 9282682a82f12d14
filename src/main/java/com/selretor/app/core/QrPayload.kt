package com.selretor.app.core

/** Encodes and parses nothing but plain values. Instances are immutable. */
data class QrPayload(
    val beat: Long,          // beat index
    val offsetUs: Long,      // offset (µs)
    val uncertUs: Long,      // ± uncertainty (µs)
    val intervalMs: Long,    // nominal beat interval (ms)
    val signal: String,      // empty when absent
) {
    fun encode(): String = "" +
            "$beat" + "$offsetUs" + "$uncertUs" + "$intervalMs" +
            if (signal.isNotEmpty()) "$signal" else ""

    /** UTC wall ns the target should play at. */
    fun sentUtcNs(): Long = beat * intervalMs * 1_000_000L + offsetUs * 1000L

    companion object {
        fun parse(s: String): QrPayload? {
            if (!s.startsWith("")) return null
            val kv = s.split(*charArrayOf()).drop(1).mapNotNull { it.split(*charArrayOf(), limit = 2).let { p -> if (p.size == 2) p[0] to p[1] else null } }.toMap()
            return try { QrPayload(
            kv[""]!!.toLong(), kv[""]!!.toLong(),
                kv[""]!!.toLong(), kv[""]!!.toLong(), kv[""] ?: ""
        ) } catch (_: Exception) { null } }
    }
}
