package com.selretor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.selretor.app.core.SignalType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 1 to 3 and 8: the home screen as the launcher or a licence link starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    /** Starts the manifest's launcher activity. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.all() = views(window.decorView)

    /** The control beside a settings row's label. */
    private fun Activity.control(label: String): View {
        val tv = all().first { it is TextView && it.text == label }
        return (tv.parent as ViewGroup).getChildAt(1)
    }

    private fun Activity.button(prefix: String) = all().filterIsInstance<Button>().first { it.text.startsWith(prefix) }

    @Test
    fun settingsRowsWritePrefsAtOnce() {
        prefs.disclaimerSeen = true
        val act = launch().get()
        val logo = act.all().filterIsInstance<ImageView>().first()
        assertNotNull("the logo resource loads", logo.drawable)
        assertTrue(act.all().any { it is TextView && it.text == "Trial: 10 of 10 free measurements left" })

        (act.control("Audio signal") as Spinner).setSelection(SignalType.BEEP_1760.ordinal)
        (act.control("Video frame rate") as Spinner).setSelection(Prefs.FPS_OPTIONS.indexOf(59.94))
        idle()
        assertEquals(SignalType.BEEP_1760, prefs.signal)
        assertEquals(59.94, prefs.fps, 0.0)

        val distance = act.control("Distance to speaker (m)") as EditText
        distance.setText("12.5")
        assertEquals(12.5, prefs.distanceM, 1e-6)
        for (notSaved in listOf("", "abc", "-3")) distance.setText(notSaved)
        assertEquals(12.5, prefs.distanceM, 1e-6)
        (act.control("Generator trim (ms)") as EditText).setText("-4.5")
        assertEquals(-4.5, prefs.genTrimMs, 1e-6)

        act.all().filterIsInstance<Switch>().single().performClick()
        assertTrue(prefs.ntpMode)
        val server = act.control("NTP server") as EditText
        server.setText("  ntp.example.org ")
        server.setText("")
        assertEquals("ntp.example.org", prefs.ntpServer)
    }

    @Test
    fun disclaimerShowsUntilUnderstood() {
        val ctl = launch()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(first.isShowing)
        assertFalse(shadowOf(first).isCancelable)
        assertEquals("Welcome to Aurivo Meter", shadowOf(first).title)
        first.dismiss()
        ctl.pause().resume(); idle()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(again !== first && again.isShowing)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(prefs.disclaimerSeen)
        ShadowAlertDialog.reset()
        ctl.pause().resume(); idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun shareSendsGeneratorLinkFromCurrentSettings() {
        prefs.disclaimerSeen = true
        prefs.fps = 29.97
        prefs.intervalSec = 2.0
        val act = launch().get()
        (act.control("Audio signal") as Spinner).setSelection(SignalType.BEEP_880.ordinal)
        idle()
        act.button("⤴  Share generator link").performClick()
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("\n" + MainActivity.WEB_GENERATOR + "?fps=29.97&i=2&s=880"))
    }

    @Test
    fun activationLinkOpensPromptWithItsKey() {
        prefs.disclaimerSeen = true
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meterly.example/sync/activate?key=bvs-abcd-efgh-jklm-np23"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val routed = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, routed.name)
        fun prompt(): String {
            val dlg = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Activate this license?", shadowOf(dlg).title)
            return views(dlg.window!!.decorView).filterIsInstance<EditText>().single().text.toString()
        }
        val ctl = Robolectric.buildActivity(MainActivity::class.java, Intent(link).setPackage(app.packageName)).setup()
        idle()
        assertEquals("BVS-ABCD-EFGH-JKLM-NP23", prompt())
        ShadowAlertDialog.reset()
        ctl.pause().newIntent(Intent(link).setData(Uri.parse("https://www.meterly.example/sync/activate?key=BVS-2345-6789-ABCD-EFGH"))).resume()
        idle()
        assertEquals("BVS-2345-6789-ABCD-EFGH", prompt())
    }
}
