/*
 * Builds the whole home screen in code and rebuilds it on every resume. The screen has a header
 * and a license box, which sits at the top when unlicensed and at the bottom when licensed. It
 * also has buttons that launch the generator, meter, calibration and LTC screens, a share action,
 * and settings rows that write straight into Prefs. onResume rebuilds the view, throttles the
 * license check-in, applies any activation link carried by the current intent, and shows a
 * one-time disclaimer. License callbacks arrive at onLicenseChanged, which compares against the
 * state the layout was built for (shownLicensed) and either rebuilds or only refreshes the status
 * line that licenseText points at.
 */
package com.selretor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.selretor.app.core.LicenseKey
import com.selretor.app.core.SignalType

class MainActivity : Activity() {

    /**
     * Base address of the browser generator; the share button appends fps, interval and signal
     * query parameters to it.
     */
    companion object {
        /** Web generator page (also used for sharing). */
        const val WEB_GENERATOR = "https://www.aurivo.example/sync/gen"
    }

    /**
     * Points at the status TextView of the most recently built license box; it is null until the
     * first build, so refreshLicense does nothing before then.
     */
    private var licenseText: TextView? = null
    /**
     * Licensed state the current layout was built for; onLicenseChanged compares the live state
     * against it to decide whether the box must move.
     */
    private var shownLicensed = false
    private var disclaimer: AlertDialog? = null

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up settings and license changes made in other screens,
        // and it replaces licenseText with the new box's view.
        build()
        val prefs = Prefs(this)
        // Check in with the license service at most every ten minutes.
        if (System.currentTimeMillis() - prefs.lastCheckinMs > 10 * 60 * 1000L) {
            // The check-in result is routed through onLicenseChanged, which by then has a built
            // layout to update.
            License.checkin(this) { onLicenseChanged() }
        }
        handleActivationLink(intent)
        // Shown again on each resume until the button is tapped, unless it is still showing; the
        // dialog is not cancelable, so that button is the only way to dismiss it and set the flag.
        if (!prefs.disclaimerSeen && disclaimer?.isShowing != true) {
            disclaimer = AlertDialog.Builder(this)
                .setTitle("Welcome to Aurivo Meter")
                .setMessage("Aurivo Meter is a personal project. We do our best to measure " +
                    "as accurately as possible, but we give no guarantee of 100% accuracy. " +
                    "Check critical measurements with professional equipment.\n\n" +
                    "You can try the app for 10 measurements. " +
                    "After that a license is needed.")
                .setPositiveButton("I understand") { _, _ -> prefs.disclaimerSeen = true }
                .setCancelable(false)
                .show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent lets the onResume that follows pass its data to
        // handleActivationLink, because onNewIntent is delivered before onResume.
        setIntent(intent)
    }

    private fun handleActivationLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Replace the intent so the link is not handled again on the next resume.
        setIntent(Intent(this, MainActivity::class.java))
        // LicenseKey.fromQr returning null means the link carried no usable key, and the method
        // stops without prompting.
        val key = LicenseKey.fromQr(uri.toString()) ?: return
        // Already this install's key: nothing to apply.
        if (License.info(this)?.key == key) return
        // The user is asked to confirm the key; the callback then rebuilds or refreshes through
        // onLicenseChanged.
        License.askKey(this, key) { onLicenseChanged() }
    }

    @Deprecated("Activity result API needs AndroidX; this app has none")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 41 is used; its "key" extra goes through the same
        // askKey flow as an activation link.
        if (requestCode == 41 && resultCode == RESULT_OK) {
            data?.getStringExtra("key")?.let {
                License.askKey(this, it) { onLicenseChanged() }
            }
        }
    }

    /**
     * Creates a fresh row on every call and reassigns licenseText, so only the box from the latest
     * build is refreshed. Its text starts empty until refreshLicense fills it.
     */
    private fun licenseBox(): LinearLayout {
        val box = Ui.hbox(this).apply {
            setBackgroundColor(0xFF1A1F27.toInt())
            setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10),
                Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 10))
        }
        licenseText = Ui.text(this, "", 14f, 0xFFFFA726.toInt())
        box.addView(licenseText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val btn = Ui.button(this, "License", 0xFF1F3A4D.toInt()) { License.showDialog(this) { onLicenseChanged() } }
            .apply {
                textSize = 14f
                setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 8),
                    Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 8))
            }
        box.addView(btn)
        return box
    }

    /**
     * Example: the layout was built unlicensed and a key is accepted, so info becomes non-null,
     * newMode is true and differs from false, and the full rebuild moves the box to the bottom.
     */
    private fun onLicenseChanged() {
        // Rebuild only when the licensed state changes; otherwise just refresh the status line.
        val newMode = License.info(this) != null
        if (newMode != shownLicensed) build() else refreshLicense()
    }

    /**
     * Text comes from License.statusLine, and the colour is chosen by whether License.info is
     * currently non-null.
     */
    private fun refreshLicense() {
        licenseText?.let {
            it.text = License.statusLine(this)
            it.setTextColor(if (License.info(this) != null) 0xFF3DDC84.toInt() else 0xFFFFA726.toInt())
        }
    }

    private fun build() {
        val prefs = Prefs(this)
        window.decorView.setBackgroundColor(0xFF0E1116.toInt())
        val root = Ui.vbox(this, 20)

        val header = Ui.hbox(this)
        header.addView(ImageView(this).apply { setImageResource(R.drawable.beview_logo) },
            LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)).apply { marginEnd = Ui.dp(this@MainActivity, 14) })
        val headerText = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        headerText.addView(Ui.text(this, "Aurivo Meter", 28f, 0xFFE6E9EE.toInt(), bold = true))
        header.addView(headerText)
        root.addView(header)
        root.addView(Ui.gap(this, 6))
        root.addView(Ui.text(this, "Audio/video latency & lip-sync meter", 15f, 0xFF8A93A0.toInt()))
        root.addView(Ui.gap(this, 14))

        // Read once per build and recorded in shownLicensed, so later callbacks compare against
        // exactly this layout.
        val licensedNow = License.info(this) != null
        shownLicensed = licensedNow
        if (!licensedNow) {
            root.addView(licenseBox(), Ui.matchWrap())
            root.addView(Ui.gap(this, 16))
        } else {
            root.addView(Ui.gap(this, 6))
        }

        // The launch is handed to License.tryStart as a lambda rather than started directly; the
        // same pattern guards Meter and both LTC buttons.
        root.addView(Ui.button(this, "▶  Generator\nFlash + beep reference", 0xFF1F3A4D.toInt()) {
            License.tryStart(this) { startActivity(Intent(this, GeneratorActivity::class.java)) }
        }, Ui.matchWrap())
        root.addView(Ui.gap(this, 12))
        root.addView(Ui.button(this, "◉  Meter\nCamera + microphone measurement", 0xFF1F4D33.toInt()) {
            License.tryStart(this) { startActivity(Intent(this, MeterActivity::class.java)) }
        }, Ui.matchWrap())

        // --- Share the web generator -----------------------------------------
        root.addView(Ui.gap(this, 12))
        root.addView(Ui.button(this, "⤴  Share generator link\nWhatsApp etc. · opens a flash + beep generator in the browser",
            0xFF1F3A4D.toInt()) {
            // The when is used as an expression with no else branch, so every SignalType constant
            // needs its own branch here.
            val mode = when (prefs.signal) {
                SignalType.CHIRP -> "chirp"
                SignalType.BEEP_880 -> "880"
                SignalType.BEEP -> "1000"
                SignalType.BEEP_1760 -> "1760"
            }
            // intervalSec goes through toInt, which drops any fraction. Example: BEEP_880 with
            // interval 2.0 gives the query ?fps=<fps label>&i=2&s=880.
            val url = WEB_GENERATOR +
                "?fps=${Prefs.fpsLabel(prefs.fps)}&i=${prefs.intervalSec.toInt()}&s=$mode"
            val text = "Aurivo Meter: open this link, tap Start and hold the screen " +
                "in front of the camera.\n$url"
            // The chooser lets the user pick any app that accepts plain-text shares; the text
            // holds the instructions and the URL.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Share generator link"))
        }, Ui.matchWrap())

        root.addView(Ui.gap(this, 12))
        // The %+ format always prints a sign, for example 3.2 shows as "+3.2" and -1.0 as "-1.0".
        // The value is read at build time, so a new trim appears after the next resume.
        root.addView(Ui.button(this, "⟲  Calibrate (mirror)\n" +
                "Generator trim now %+.1f ms".format(prefs.genTrimMs), 0xFF1A1F27.toInt()) {
            AlertDialog.Builder(this)
                .setTitle("Mirror calibration")
                .setMessage("Measures this phone's own screen and speaker delay.\n\n" +
                    "1. Turn the media volume up.\n" +
                    "2. Hold the phone about 30 cm in front of a mirror, screen facing the mirror.\n" +
                    "3. Wait for about 15 flashes until the screen turns green.\n\n" +
                    "The result is saved as the Generator trim for this phone.")
                .setPositiveButton("Start") { _, _ ->
                    startActivity(Intent(this, GeneratorActivity::class.java)
                        .putExtra("calibrate", true))
                }
                .setNegativeButton("Cancel", null).show()
        }, Ui.matchWrap())

        // --- LTC inter-phone delay ------------------------------------------
        root.addView(Ui.gap(this, 20))
        root.addView(Ui.text(this, "Audio delay between locations", 18f, 0xFFE6E9EE.toInt(), bold = true))
        root.addView(Ui.text(this, "LTC timecode locked to NTP. Run the Generator at location A, the Reader at location B.", 13f, 0xFF8A93A0.toInt()))
        root.addView(Ui.gap(this, 8))
        val ltcRow = Ui.hbox(this)
        // A lambda rather than one shared object, so each button gets its own LayoutParams; equal
        // weight 1 splits the row in half.
        val ltcLp = { LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(this@MainActivity, 8) } }
        ltcRow.addView(Ui.button(this, "♫  LTC Generator", 0xFF3A2F4D.toInt()) {
            License.tryStart(this) { startActivity(Intent(this, LtcActivity::class.java)) }
        }, ltcLp())
        ltcRow.addView(Ui.button(this, "◎  LTC Reader", 0xFF3A2F4D.toInt()) {
            // The same LtcActivity serves both roles, and the "reader" extra selects the reader.
            License.tryStart(this) { startActivity(Intent(this, LtcActivity::class.java).putExtra("reader", true)) }
        }, ltcLp())
        root.addView(ltcRow, Ui.matchWrap())

        root.addView(Ui.gap(this, 24))
        root.addView(Ui.text(this, "Settings", 18f, 0xFFE6E9EE.toInt(), bold = true))
        root.addView(Ui.text(this, "Use the same frame rate, signal and interval on both devices.", 13f, 0xFF8A93A0.toInt()))
        root.addView(Ui.gap(this, 8))

        // Each spinner's callback writes the chosen item to prefs at once; nothing else saves the
        // settings.
        root.addView(Ui.row(this, "Video frame rate", Ui.spinner(this, Prefs.FPS_OPTIONS, Prefs.FPS_OPTIONS.indexOf(prefs.fps),
            { Prefs.fpsMenuLabel(it) }) { prefs.fps = it }))

        root.addView(Ui.row(this, "Audio signal", Ui.spinner(this, SignalType.values().toList(), prefs.signal.ordinal,
            { it.label }) { prefs.signal = it }))

        root.addView(Ui.row(this, "Interval",
            Ui.spinner(this, Prefs.INTERVAL_OPTIONS, Prefs.INTERVAL_OPTIONS.indexOf(prefs.intervalSec),
                { "%.0f s (max ±%.0f ms)".format(it, 500 * it) }) { prefs.intervalSec = it }))

        root.addView(Ui.row(this, "Distance to speaker (m)",
            Ui.numberField(this, prefs.distanceM, false) { prefs.distanceM = it }))

        root.addView(Ui.row(this, "Generator trim (ms)",
            Ui.numberField(this, prefs.genTrimMs, true) { prefs.genTrimMs = it }))

        root.addView(Ui.gap(this, 16))
        root.addView(Ui.text(this, "NTP (absolute delay + LTC)", 18f, 0xFFE6E9EE.toInt(), bold = true))
        root.addView(Ui.text(this, "Generator flashes on whole UTC seconds and shows a QR code; " +
            "the meter reads it and shows the total video and audio delay of the chain " +
            "(also > 5 s). Both phones need internet. Lipsync stays the most accurate measurement.", 13f, 0xFF8A93A0.toInt()))
        root.addView(Switch(this).apply {
            text = "Absolute delay (NTP + QR)"
            setTextColor(0xFFE6E9EE.toInt()); textSize = 16f
            isChecked = prefs.ntpMode
            setPadding(0, Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8))
            // Each toggle is saved at once, so screens opened later read the new mode.
            setOnCheckedChangeListener { _, on -> prefs.ntpMode = on }
        }, Ui.matchWrap())
        root.addView(Ui.row(this, "NTP server", EditText(this).apply {
            setText(prefs.ntpServer); setTextColor(0xFFE6E9EE.toInt()); textSize = 16f
            setSingleLine(true)
            addTextChangedListener(object : TextWatcher {
                // Every non-blank edit is saved immediately; clearing the field leaves the last
                // non-blank server stored.
                override fun afterTextChanged(s: Editable?) { if (!s.isNullOrBlank()) prefs.ntpServer = s.toString() }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }))

        root.addView(Ui.gap(this, 20))
        root.addView(Ui.text(this,
            "How to measure\n" +
            "1. Run the Generator on one device and feed its picture and sound into the chain.\n" +
            "2. Point the Meter's camera at the output monitor (flash inside the box) and let it hear the speaker.\n" +
            "3. Calibrate each phone once with a mirror. For the best result also measure once without the chain and tap 'Set zero'.\n\n" +
            "Positive value = audio late. Green = within EBU R37 (audio max 40 ms early, 60 ms late).\n" +
            "Distance compensation: sound travels ~2.9 ms per metre.\n\n" +
            "Aurivo Meter is a personal project. We do our best to measure as accurately as possible, " +
            "but give no guarantee of 100% accuracy. Terms: aurivo.example/terms", 13f, 0xFF8A93A0.toInt()))

        // When licensed, the box is added here at the end of the page instead of at the top.
        if (licensedNow) {
            root.addView(Ui.gap(this, 24))
            root.addView(Ui.text(this, "License", 18f, 0xFFE6E9EE.toInt(), bold = true))
            root.addView(Ui.gap(this, 8))
            root.addView(licenseBox(), Ui.matchWrap())
            root.addView(Ui.gap(this, 16))
        }

        // Fills the box just created, then setContentView replaces the previous hierarchy
        // entirely, so no old views stay reachable.
        refreshLicense()
        setContentView(ScrollView(this).apply { addView(root) })
    }
}
