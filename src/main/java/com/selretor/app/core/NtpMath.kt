package com.selretor.app.core

object NtpMath {
    data class Sample(val offsetNs: Long, val delayNs: Long)

    // seconds between NTP epoch (1900-01-01) and Unix epoch (1970-01-01)
    private const val NTP_TO_UNIX_S = 2_208_988_800L

    /** Read a 64-bit NTP timestamp (32-bit seconds since 1900 + 32-bit fraction) at `off` as ns since Unix epoch. */
    fun readTimestamp(b: ByteArray, off: Int): Long {
        val sec = u32(b, off)
        val frac = u32(b, off + 4)
        return (sec - NTP_TO_UNIX_S) * 1_000_000_000L + ((frac * 1_000_000_000L) ushr 32)
    }

    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xFF) shl 24) or ((b[o + 1].toLong() and 0xFF) shl 16) or
            ((b[o + 2].toLong() and 0xFF) shl 8) or (b[o + 3].toLong() and 0xFF)

    /**
     * One NTP exchange.
     * offsetNs = ((t2 - t1) + (t3 - t4)) / 2  — add to LOCAL clock to get server time.
     * delayNs  = (t4 - t1) - (t3 - t2)         — round-trip network delay.
     * t1,t4 local; t2,t3 server. All UTC ns.
     */
    fun sample(t1Local: Long, t2Server: Long, t3Server: Long, t4Local: Long): Sample {
        val offset = ((t2Server - t1Local) + (t3Server - t4Local)) / 2
        val delay = (t4Local - t1Local) - (t3Server - t2Server)
        return Sample(offset, delay)
    }

    /** Minimum-delay sample — least polluted by queuing/asymmetric path delay. */
    fun best(samples: List<Sample>): Sample? = samples.filter { it.delayNs >= 0 }.minByOrNull { it.delayNs }
}
