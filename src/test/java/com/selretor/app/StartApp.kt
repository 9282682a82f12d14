package com.selretor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app in Robolectric as the launcher does, talking to the licence server stand-in and
 * to the NTP server on this machine, and prints what the screen shows, the text of each view. Not
 * part of the test run: `mvn -q test -Dtest=StartApp` (README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        LicenseStub.use(app)
        Prefs(app).ntpServer = "127.0.0.1"
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val act = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${app.packageManager.getApplicationLabel(app.applicationInfo)}: ${cls.simpleName}")
        show(act.window.decorView, "")
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            show(it.window!!.decorView, "")
        }
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val line = when (v) {
            is EditText -> "[${v.text}]"
            is CompoundButton -> "${v.text} (${if (v.isChecked) "on" else "off"})"
            is TextView -> v.text.toString().takeIf { it.isNotEmpty() }?.replace("\n", " / ")
            is Spinner -> "<${v.selectedItem}>"
            is ImageView -> "(image${if (v.drawable == null) " missing" else ""})"
            else -> null
        }
        line?.let { println(indent + it) }
        if (v is ViewGroup && v !is Spinner) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
