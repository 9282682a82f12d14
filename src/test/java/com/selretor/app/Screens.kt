package com.selretor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Test code: finds what a screen shows. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done], as an answer from another thread arrives or time runs. */
fun until(what: String, seconds: Int = 10, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!done()) {
        assertTrue(what, System.nanoTime() < end)
        Thread.sleep(5); idle()
    }
}

fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun Activity.all() = views(window.decorView)

fun Activity.button(prefix: String) = all().filterIsInstance<Button>().first { it.text.startsWith(prefix) }

/** The control beside a settings row's label. */
fun Activity.control(label: String): View {
    val tv = all().first { it is TextView && it.text == label }
    return (tv.parent as ViewGroup).getChildAt(1)
}
