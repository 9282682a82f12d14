/*
 * Lists the selectable signal types, each with a display label.
 */
package com.selretor.app.core

enum class SignalType(val label: String) {
    CHIRP("Chirp 1–5 kHz (recommended)"),
    BEEP_880("Beep 880 Hz"),
    BEEP("Beep 1000 Hz"),
    BEEP_1760("Beep 1760 Hz"),
}
