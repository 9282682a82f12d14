/*
 * Drives MainActivity through Robolectric as the launcher or a licence link starts it, checking
 * settings rows, the disclaimer, the share intent, the trial counter and the licence dialog flows.
 * Licence tests go through home(), which sets a distinct ANDROID_ID and points apiBase at the
 * server LicenseStub keeps running for the whole JVM, so each test gets its own device record
 * there. Dialog helpers always act on ShadowAlertDialog's latest dialog, so prompt() and answer()
 * read whatever opened last. Each tap is followed by idle() so posted main-thread work has run,
 * and answers that come back from a network thread are awaited with until() instead.
 */
package com.selretor.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.selretor.app.core.Qr
import com.selretor.app.core.SignalType
import com.selretor.app.core.qrLuma
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 1 to 9: the home screen as the launcher or a licence link starts it. The licence jobs run
 * against the licence server stand-in (stubs/), each test as its own device.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Values written to prefs before launch() are what the activity finds at start, and assertions
     * read back through the same Prefs what the activity's controls stored.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    /** Starts the manifest's launcher activity. */
    private fun launch(): ActivityController<MainActivity> {
        // The intent comes from the manifest's launcher entry, and the assertion fails if that
        // entry stops naming MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create and resume, then idle() drains posted
        // main-looper work so the first screen and any dialog it posts exist before the caller
        // looks.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** The home screen of a device with this ANDROID_ID that talks to the licence stand-in. */
    private fun home(device: String): MainActivity {
        // A separate ANDROID_ID per test keeps the shared server's counts for one test from
        // showing up in another.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        LicenseStub.use(app)
        // Without this the welcome dialog would open and dialog() would return it instead of the
        // licence dialogs.
        prefs.disclaimerSeen = true
        return launch().get()
    }

    /**
     * Only the most recent dialog; after ShadowAlertDialog.reset() it is null until another opens.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Opens the home screen's licence dialog and taps its row. */
    private fun MainActivity.licenseRow(prefix: String) {
        button("License").performClick(); idle()
        // The rows are Buttons inside the dialog's decor view, matched by text prefix; first()
        // throws if no row matches.
        views(dialog().window!!.decorView).filterIsInstance<Button>().first { it.text.startsWith(prefix) }.performClick(); idle()
    }

    /** The key held by the "Activate this license?" prompt. */
    private fun prompt(): String {
        // Fails when the newest dialog is something else, such as a refusal; single() also fails
        // unless the prompt holds exactly one EditText.
        assertEquals("Activate this license?", shadowOf(dialog()).title)
        return views(dialog().window!!.decorView).filterIsInstance<EditText>().single().text.toString()
    }

    /** Types into the open dialog's field and taps its positive button. */
    private fun answer(text: String) {
        val dlg = dialog()
        views(dlg.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        // idle() lets the positive button's handler and any dialog it opens run before the caller
        // checks.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test
    fun settingsRowsWritePrefsAtOnce() {
        prefs.disclaimerSeen = true
        val act = launch().get()
        val logo = act.all().filterIsInstance<ImageView>().first()
        assertNotNull("the logo resource loads", logo.drawable)
        // A fresh install shows the full trial: 10 of 10 left.
        assertTrue(act.all().any { it is TextView && it.text == "Trial: 10 of 10 free measurements left" })

        (act.control("Audio signal") as Spinner).setSelection(SignalType.BEEP_1760.ordinal)
        (act.control("Video frame rate") as Spinner).setSelection(Prefs.FPS_OPTIONS.indexOf(59.94))
        idle()
        assertEquals(SignalType.BEEP_1760, prefs.signal)
        assertEquals(59.94, prefs.fps, 0.0)

        val distance = act.control("Distance to speaker (m)") as EditText
        distance.setText("12.5")
        assertEquals(12.5, prefs.distanceM, 1e-6)
        // Each of these, empty, non-numeric and negative, leaves the stored 12.5 unchanged.
        for (notSaved in listOf("", "abc", "-3")) distance.setText(notSaved)
        assertEquals(12.5, prefs.distanceM, 1e-6)
        (act.control("Generator trim (ms)") as EditText).setText("-4.5")
        assertEquals(-4.5, prefs.genTrimMs, 1e-6)

        // single() asserts the screen has exactly one Switch; one click turns NTP mode on from its
        // default off.
        act.all().filterIsInstance<Switch>().single().performClick()
        assertTrue(prefs.ntpMode)
        val server = act.control("NTP server") as EditText
        // Surrounding spaces are dropped on save, and clearing the field keeps the last non-empty
        // server.
        server.setText("  ntp.example.org ")
        server.setText("")
        assertEquals("ntp.example.org", prefs.ntpServer)
    }

    @Test
    fun disclaimerShowsUntilUnderstood() {
        // disclaimerSeen is left unset here, so launch shows the welcome dialog.
        val ctl = launch()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(first.isShowing)
        assertFalse(shadowOf(first).isCancelable)
        assertEquals("Welcome to Aurivo Meter", shadowOf(first).title)
        // Dismissing without the button records nothing, so the next resume opens a new dialog.
        first.dismiss()
        ctl.pause().resume(); idle()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(again !== first && again.isShowing)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(prefs.disclaimerSeen)
        // Clearing the shadow's record means the null below proves no dialog opened on this
        // resume.
        ShadowAlertDialog.reset()
        ctl.pause().resume(); idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun shareSendsGeneratorLinkFromCurrentSettings() {
        prefs.disclaimerSeen = true
        // These settings plus the spinner's BEEP_880 give the link's query: fps=29.97, i=2 (2.0
        // printed without decimals) and s=880.
        prefs.fps = 29.97
        prefs.intervalSec = 2.0
        val act = launch().get()
        (act.control("Audio signal") as Spinner).setSelection(SignalType.BEEP_880.ordinal)
        idle()
        act.button("⤴  Share generator link").performClick()
        // nextStartedActivity pops the chooser that the share button started.
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The link is the last line of the shared text, after a newline.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("\n" + MainActivity.WEB_GENERATOR + "?fps=29.97&i=2&s=880"))
    }

    @Test
    fun activationLinkOpensPromptWithItsKey() {
        prefs.disclaimerSeen = true
        // The key in this link is lower-case.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meterly.example/sync/activate?key=bvs-abcd-efgh-jklm-np23"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // single() fails unless exactly one activity, MainActivity, takes this browsable link from
        // the manifest's filters.
        val routed = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, routed.name)
        val ctl = Robolectric.buildActivity(MainActivity::class.java, Intent(link).setPackage(app.packageName)).setup()
        idle()
        // The prompt shows the key upper-cased: "bvs-abcd-efgh-jklm-np23" becomes
        // "BVS-ABCD-EFGH-JKLM-NP23".
        assertEquals("BVS-ABCD-EFGH-JKLM-NP23", prompt())
        ShadowAlertDialog.reset()
        // A second link delivered to the running activity through onNewIntent must open a new
        // prompt with its own key.
        ctl.pause().newIntent(Intent(link).setData(Uri.parse("https://www.meterly.example/sync/activate?key=BVS-2345-6789-ABCD-EFGH"))).resume()
        idle()
        assertEquals("BVS-2345-6789-ABCD-EFGH", prompt())
    }

    @Test
    fun trialGateCountsStartsAndStopsAfterTen() {
        // Trace: uses 0 becomes 1 with 9 left, no toast; 6 becomes 7 with 3 left, toast; 8 becomes
        // 9 with 1 left, singular toast; at 10 nothing starts and the count stays.
        val act = home("a4")
        // nextStartedActivity consumes, so each call returns only what started since the previous
        // call, or null.
        fun started() = shadowOf(act).nextStartedActivity?.component?.className
        act.button("◉  Meter").performClick()
        assertEquals(1, prefs.uses)
        assertEquals(MeterActivity::class.java.name, started())
        assertNull("no toast while more than three are left", ShadowToast.getLatestToast())
        prefs.uses = 6
        act.button("▶  Generator").performClick()
        assertEquals(GeneratorActivity::class.java.name, started())
        assertEquals("Trial: 3 free measurements left", ShadowToast.getTextOfLatestToast())
        prefs.uses = 8
        act.button("◎  LTC Reader").performClick()
        assertEquals(9, prefs.uses)
        assertEquals("Trial: 1 free measurement left", ShadowToast.getTextOfLatestToast())
        assertEquals(LtcActivity::class.java.name, started())
        prefs.uses = 10
        act.button("♫  LTC Generator").performClick(); idle()
        assertEquals(10, prefs.uses)
        assertNull(started())
        assertEquals("Trial finished", shadowOf(dialog()).title)
    }

    @Test
    fun checkinAfterTenMinutesKeepsTheHigherCountAndDropsTheToken() {
        // The check-in needs only the device id and the server address, so the screen is not
        // launched yet.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a5")
        LicenseStub.use(app)
        prefs.uses = 7
        var seen = false
        // The callback may run off the main thread, so the flag is polled with until().
        License.checkin(app) { seen = true }    // the stand-in has now seen 7 for this device
        until("first check-in") { seen }
        // A lower local count and a planted token make the later check-in visible: the count rises
        // to the server's 7 and the token is dropped.
        prefs.uses = 2
        prefs.licenseToken = "v1.stale"
        // The app reads the real wall clock here, so the last check-in is dated back instead.
        prefs.lastCheckinMs = System.currentTimeMillis() - Duration.ofMinutes(9).toMillis()
        prefs.disclaimerSeen = true
        val ctl = launch()
        // The sleep gives any request wrongly started at launch time to land before the count is
        // checked.
        Thread.sleep(300); idle()
        assertEquals("checked in less than ten minutes ago: no request", 2, prefs.uses)
        // Ten minutes and one second back, just past the threshold, so this resume must check in.
        prefs.lastCheckinMs = System.currentTimeMillis() - Duration.ofMinutes(10).plusSeconds(1).toMillis()
        ctl.pause().resume()
        until("check-in on resume") { prefs.licenseToken == null }
        assertEquals(7, prefs.uses)
        // 10 − 7 = 3 left.
        assertTrue(ctl.get().all().any { it is TextView && it.text == "Trial: 3 of 10 free measurements left" })
    }

    @Test
    fun enteredCodeIsCheckedThenPostedAndRefused() {
        val act = home("a6")
        act.licenseRow("⌨  Enter license code")
        assertEquals("Enter license code", shadowOf(dialog()).title)
        // "hello" fails the local format check, so the refusal is already shown after answer()'s
        // idle.
        answer("hello")
        assertEquals("Not activated", shadowOf(dialog()).title)    // at once: no request was made
        assertTrue(shadowOf(dialog()).message.contains("not a valid license code"))
        act.licenseRow("⌨  Enter license code")
        answer("bvs-abcd-efgh-jklm-np23")
        // A well-formed key goes to the server, whose reply arrives from another thread.
        until("the server's answer") { shadowOf(dialog()).message == "Unknown license code." }
    }

    @Test
    @Config(shadows = [CameraReader::class])
    fun scannedKeyComesBackToTheActivatePrompt() {
        val act = home("a7")
        act.licenseRow("▣  Scan QR code")
        val scan = shadowOf(act).nextStartedActivityForResult
        // The scan is started for a result with this request code, which receiveResult below
        // routes back.
        assertEquals(41, scan.requestCode)
        assertEquals(ScanActivity::class.java.name, scan.intent.component!!.className)
        val denied = Robolectric.buildActivity(ScanActivity::class.java, scan.intent).setup()
        // With the camera permission refused, the scan screen shows a message instead of a
        // preview.
        refuse(denied)
        assertTrue(denied.get().all().any { it is TextView && it.text == "Camera permission is needed to scan." })
        denied.pause()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraReader.install(CameraCharacteristics.LENS_FACING_BACK, 640, 480)
        // Paused while its camera is still opening: the camera it then opens is closed, not held.
        val opened = Robolectric.buildActivity(ScanActivity::class.java, scan.intent).pausedWhileOpening("scan")
        // A closed CameraDevice throws IllegalStateException here, which shows the camera opened
        // after the pause was closed.
        assertThrows(IllegalStateException::class.java) { opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
        // The back camera films the licence link's QR code in the middle of a white 640×480 frame.
        val (code, side) = qrLuma(Qr.encode("https://www.meterly.example/sync/activate?key=BVS-2345-6789-ABCD-EFGH"))
        // -1 is the byte 0xFF, white luma; qrLuma writes 0 for dark modules.
        val frame = ByteArray(640 * 480) { -1 }
        // Each row lands at column 320 − side/2 and row 240 − side/2 + r, centring the code; for
        // side 116 row r starts at (182 + r)·640 + 262.
        for (r in 0 until side) System.arraycopy(code, r * side, frame, (240 - side / 2 + r) * 640 + 320 - side / 2, side)
        val ctl = Robolectric.buildActivity(ScanActivity::class.java, scan.intent)
        // The frame source is closed when use() ends, and the block's value, the ScanActivity that
        // finished after reading the code, is kept.
        val scanner = CameraReader.film(640, 480) { frame }.use {
            ctl.startWithPreview().also { until("the code is read") { it.isFinishing } }
        }
        ctl.pause()
        // The scanner's result code and intent are handed back to MainActivity as the result of
        // the scan request.
        shadowOf(act).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent); idle()
        assertEquals("BVS-2345-6789-ABCD-EFGH", prompt())
    }

    @Test
    fun requestOpensTheLicencePageAndLostPostsTheAddress() {
        val act = home("a9")
        act.licenseRow("✉  Request a license")
        val page = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The page address is apiBase plus the device id from home() and the language.
        assertEquals(prefs.apiBase + "/sync/license?device=a9&lang=en", page.dataString)
        act.licenseRow("?  Lost your license?")
        answer("me@example.org")
        until("the server's answer") {
            // The reply repeats the typed address, which shows the server received it.
            shadowOf(dialog()).message == "Your request has been received. If a license belongs to me@example.org, we will send it to you."
        }
    }

    @Test
    fun withoutConnectionActivationSaysSoAndCheckinKeepsTheToken() {
        // A check-in dated now stops launch from checking in against the working server before the
        // address is switched.
        prefs.lastCheckinMs = System.currentTimeMillis()
        val act = home("a0")
        // Binding port 0 gets a free port, and closing it straight away leaves nothing listening,
        // so connections are refused.
        val closed = ServerSocket(0).use { it.localPort }
        LicenseStub.use(app, "http://127.0.0.1:$closed")    // nothing listens there now
        prefs.licenseToken = "v1.kept"
        var done = false
        License.checkin(app) { done = true }
        until("failed check-in") { done }
        // A failed check-in keeps the token, unlike the successful one in the ten-minute test,
        // which drops it.
        assertEquals("v1.kept", prefs.licenseToken)
        act.licenseRow("⌨  Enter license code")
        answer("BVS-ABCD-EFGH-JKLM-NP23")
        // Activation reports the missing connection rather than a server message.
        until("the failure") { shadowOf(dialog()).message?.startsWith("No connection") == true }
    }
}
