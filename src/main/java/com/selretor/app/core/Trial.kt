/*
 * Gives the trial uses left out of a fixed limit, never going below zero.
 */
package com.selretor.app.core

object Trial {
    const val LIMIT = 10
    fun left(uses: Int) = (LIMIT - uses).coerceAtLeast(0)
}
