package com.selretor.app.core

/** Normalizes license keys typed by users or scanned from QR codes into 4x4 groups of key characters. */
object LicenseKey {
    // Key alphabet: drops the lookalikes I, O, 0 and 1.
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Normalize anything a user/QR could give us; null if it isn't a license key. */
    fun normalize(text: String): String? {
        var s = text.filter { it.isLetterOrDigit() }.uppercase()
        if (s.startsWith("BVS")) s = s.substring(3)
        if (s.length != 16) return null
        if (s.any { it !in ALPHABET }) return null        // reject 0/1/o/i-style lookalikes
        return "BVS-" + s.chunked(4).joinToString("-")
    }

    /** Pull a key out of a license-ID link or raw text. */
    fun fromQr(text: String): String? {
        val m = Regex("""/sync/activate\?(?:.*&)?key=([^&#\s]+)""").find(text)
        return normalize(m?.groupValues?.get(1) ?: text)
    }
}
