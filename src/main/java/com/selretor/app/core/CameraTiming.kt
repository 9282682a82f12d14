package com.selretor.app.core

/**
 * Camera frame interval choice:
 *  — prefer the shortest multiple of 10 ms at or above the hardware minimum (flicker-safe),
 *    as long as it is at most 25% slower than the minimum and not above hwMaxNs;
 *  — otherwise use the hardware minimum itself.
 */
object CameraTiming {
    private const val FLICKER_STEP_NS = 10_000_000L     // 10 ms = one half-period of 50 Hz mains
    private const val SLOW_CAP_FACTOR = 1.25            // accept at most 25% slower than hwMin

    data class Choice(val frameNs: Long, val hwMinNs: Long, val flickerSafe: Boolean) {
        val fps: Double get() = 1e9 / frameNs
    }

    /** hwMinNs: shortest frame interval the device accepts (must be > 0).
     *  hwMaxNs: upper limit for the chosen interval (default: unlimited). The hardware
     *  minimum is always kept. */
    fun choose(hwMinNs: Long, hwMaxNs: Long = Long.MAX_VALUE): Choice {
        require(hwMinNs > 0)
        // Rounds up to a multiple of 10 ms. A 33.3 ms minimum gives 40 ms, which is within the
        // 41.6 ms cap, so 25 fps is chosen. An 11 ms minimum gives 20 ms, which is above 13.75 ms,
        // so 11 ms is kept.
        val target = ((hwMinNs + FLICKER_STEP_NS - 1) / FLICKER_STEP_NS) * FLICKER_STEP_NS
        return if (target <= hwMinNs * SLOW_CAP_FACTOR && target <= hwMaxNs)
            Choice(target, hwMinNs, true)
        else
            Choice(hwMinNs, hwMinNs, hwMinNs % FLICKER_STEP_NS == 0L)   // flicker-safe only if the minimum is itself a multiple of 10 ms
    }
}
