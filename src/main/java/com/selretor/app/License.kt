/*
 * Decides whether a measurement may start, using either a local trial counter or a license token
 * bound to this device, and talks to a licensing server for activation, check-ins and lost-code
 * requests. tryStart is the gate before each measurement: it asks info, which re-verifies the
 * stored token on every call; failing that it counts down the trial in Prefs.uses, and otherwise
 * it offers showDialog. checkin, activate and the lost-code request each call post on a new
 * background thread and hand results back through the main-looper Handler. A token is stored only
 * after LicenseToken.verify accepts it for this device ID and the current time. showDialog
 * branches into QR scanning, askKey, openRequest and askLost, and askKey reports its outcome
 * through result.
 */
package com.selretor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.selretor.app.core.LicenseInfo
import com.selretor.app.core.LicenseKey
import com.selretor.app.core.LicenseToken
import com.selretor.app.core.Trial
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Licentie + uitprobeer-flow.
 *
 *  - Trial: 10 metingen gratis (geteld per gestarte meting, in Prefs.uses). Na 10
 *    metingen start er niets meer tot er een geldige licentie is geactiveerd.
 *  - Licentie: tokens komen van de server bij activatie/check-in en worden lokaal
 *    hergecontroleerd mèt de embedded publieke sleutel. De token is alleen geldig
 *    voor dit apparaat.
 *
 * Netwerk via HttpURLConnection, alleen op achtergrond-threads;
 * resultaten worden terug naar de main thread gepost.
 */
object License {

    // Publieke sleutel (X.509, base64).
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEpsL1bIOfkwtJ1w0e7P8RwHcoC2YFwtcMr5Wt+5K9TbypaqI0g4PtyM0WIZ3406fSf01W1RSg8o3h/a1lfgbnxA=="

    /**
     * Background threads post their callbacks through this handler, so onDone, done and every
     * dialog run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Default server root; base() uses it only when Prefs.apiBase is null.
     */
    const val API_BASE = "https://www.meterly.example"

    /** Stabiel toestel-ID (ANDROID_ID, hex). */
    fun deviceId(ctx: Context): String {
        // ANDROID_ID can be null; the elvis turns it into an empty string so the filter below
        // still runs.
        val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // Keeps only lowercase hex digits, so "A1:b2" becomes "a1b2". The same form is sent to the
        // server and passed to verify, so both must derive it identically.
        val h = raw.lowercase().filter { it in "0123456789abcdef" }
        // If no hex digit remains, a fixed fallback ID is returned instead of an empty string.
        return h.ifEmpty { "0000000000000000" }
    }

    /** Geldige licentie (lokaal geverifieerd met de embedded sleutel) of null. Altijd herrekend. */
    fun info(ctx: Context): LicenseInfo? {
        // With no stored token the answer is null without calling verify.
        val tok = Prefs(ctx).licenseToken ?: return null
        // The current time in whole seconds goes into verify on every call, so the result can
        // change between calls while the stored token stays the same; callers should not cache it.
        return LicenseToken.verify(tok, PUBLIC_KEY, deviceId(ctx), System.currentTimeMillis() / 1000)
    }

    /** Korte statusregel: licentiehouder + code, of resterende proefmetingen. */
    fun statusLine(ctx: Context): String {
        val li = info(ctx)
        if (li != null) {
            // A blank name drops the " to …" part, giving "Licensed · <key>".
            val naam = if (li.name.isNotBlank()) " to " + li.name else ""
            return "Licensed" + naam + " · " + li.key
        }
        // The "10" in the text must be kept in step with the limit hard-coded in tryStart.
        return "Trial: " + Trial.left(Prefs(ctx).uses) + " of 10 free measurements left"
    }

    /** Poort vóór een meting. Start via [start] zolang licentie óf proef geldig is, anders naar activeren. */
    fun tryStart(act: Activity, start: () -> Unit) {
        val p = Prefs(act)
        when {
            // With a valid license the measurement starts at once, and a background check-in may
            // then replace or clear the token for later calls.
            info(act) != null -> { start(); checkin(act) }          // geldige licentie
            // Counter values 0 to 9 allow a start, so exactly ten trial measurements are possible.
            p.uses < 10 -> {                                         // nog trial over
                // The counter is raised before start(), so a measurement counts even if it then
                // fails; for example uses 7 becomes 8.
                p.uses += 1
                start()
                // The check-in sends the raised count, and the server may push it higher.
                checkin(act)
                val over = Trial.left(p.uses)
                // The toast appears only when Trial.left returns 3 or less; "measurement" loses
                // its "s" when exactly 1 is left.
                if (over <= 3) Toast.makeText(
                    act,
                    "Trial: " + over + " free measurement" + (if (over == 1) "" else "s") + " left",
                    Toast.LENGTH_LONG,
                ).show()
            }
            else -> AlertDialog.Builder(act)
                .setTitle("Trial finished")
                .setMessage("You have used all 10 free measurements.\nActivate a license to keep measuring.")
                .setPositiveButton("License…") { _, _ -> showDialog(act) }
                .setNegativeButton("Close", null)
                .show()
        }
    }

    // --- netwerk ----------------------------------------------------------

    private fun base(ctx: Context): String = Prefs(ctx).apiBase ?: API_BASE

    /**
     * Builds a new object on each call that callers extend with put. It carries the device ID,
     * manufacturer plus model cut to 60 characters, and the app version.
     */
    private fun body(ctx: Context): JSONObject = JSONObject()
        .put("device", deviceId(ctx))
        .put("model", ("${Build.MANUFACTURER} ${Build.MODEL}").take(60))
        .put("version", BuildConfigVersion.name(ctx))

    /**
     * Blocking POST that must run off the main thread. It throws on network or JSON errors, and
     * every caller catches Exception.
     */
    private fun post(ctx: Context, path: String, json: JSONObject): JSONObject {
        val conn = URL(base(ctx) + path).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 6000; conn.readTimeout = 8000
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            // For status 400 and above the error stream is read, so the server's JSON error body
            // can still be parsed.
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            // A missing stream yields "{}", so the opt lookups fall back to their defaults.
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            // A body that is not JSON throws here, and the caller's catch handles it.
            JSONObject(text)
        } finally { conn.disconnect() }
    }

    /** Stille check-in: synct metingen-teller + verse licentie. Mag falen (offline). */
    fun checkin(ctx: Context, onDone: (() -> Unit)? = null) {
        // The thread holds the application context rather than the Activity.
        val app = ctx.applicationContext
        Thread {
            try {
                val p = Prefs(app)
                val sent = p.uses
                val r = post(app, "/api/v1/checkin", body(app).put("uses", sent))
                // The counter never goes down: the larger of the local value and the server's
                // value wins, and a missing "uses" reads as 0, which keeps the local value. For
                // example, local 4 and server 6 give 6.
                p.uses = maxOf(p.uses, r.optInt("uses", 0))
                if (r.optString("status") == "licensed") {
                    // An empty token, or one that fails verification, leaves the stored token
                    // unchanged.
                    r.optString("token").takeIf { it.isNotEmpty() }?.let { tok ->
                        if (LicenseToken.verify(tok, PUBLIC_KEY, deviceId(app), System.currentTimeMillis() / 1000) != null)
                            p.licenseToken = tok
                    }
                } else {
                    // Any status other than "licensed", including a missing one, clears the stored
                    // token, so info returns null afterwards.
                    p.licenseToken = null    // geen licentie — weer naar trial-modus
                }
                // Only reached when the whole exchange succeeded; an exception skips the
                // timestamp.
                p.lastCheckinMs = System.currentTimeMillis()
            } catch (_: Exception) { /* offline */ }
            // onDone runs whether the request succeeded or failed.
            onDone?.let { main.post(it) }
        }.start()
    }

    /**
     * done receives null on success, or a message to show the user.
     */
    private fun activate(ctx: Context, key: String, done: (String?) -> Unit) {
        val app = ctx.applicationContext
        Thread {
            val msg: String? = try {
                val r = post(app, "/api/v1/activate", body(app).put("key", key))
                when {
                    r.optBoolean("ok") -> {
                        // getString throws when "token" is absent, and that lands in the catch
                        // below.
                        val tok = r.getString("token")
                        // The token is stored only if it verifies for this device at the current
                        // time; otherwise an error message is returned.
                        if (LicenseToken.verify(tok, PUBLIC_KEY, deviceId(app), System.currentTimeMillis() / 1000) != null) {
                            Prefs(app).licenseToken = tok
                            null
                        } else "The license could not be verified."
                    }
                    else -> when (r.optString("error")) {
                        "locked" -> "Too many attempts. Try again in 15 minutes."
                        "unknown" -> "Unknown license code."
                        "expired" -> "This license has expired."
                        "revoked" -> "This license has been revoked."
                        "full" -> "This license is already in use on its maximum number of devices."
                        else -> "Activation failed."
                    }
                }
            } catch (_: Exception) { "No connection to meterly.example. Check the internet connection and try again." }
            // The callback is delivered on the main thread.
            main.post { done(msg) }
        }.start()
    }

    // --- UI ---------------------------------------------------------------

    fun showDialog(act: Activity, onChanged: (() -> Unit)? = null) {
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(act, 20), Ui.dp(act, 8), Ui.dp(act, 20), 0)
        }
        // Kept in a variable so the check row can rewrite the status text in place.
        val statusTv = Ui.text(act, statusLine(act), 15f, 0xFFE6E9EE.toInt())
        box.addView(statusTv)
        // Selectable so the user can copy the device ID.
        box.addView(Ui.text(act, "Device ID: " + deviceId(act), 12f, 0xFF8A93A0.toInt()).apply { setTextIsSelectable(true) })
        box.addView(Ui.gap(act, 12))

        // Created before the rows are added, so their actions can dismiss it.
        val dlg = AlertDialog.Builder(act)
            .setTitle("License")
            .setView(box)
            .setNegativeButton("Close", null)
            .create()

        // Without a license the dialog shows four activation rows; with one it shows only the
        // check row.
        if (info(act) == null) {
            addRow(box, act, "▣  Scan QR code", 0xFF1F3A4D.toInt()) {
                // The scan result comes back to the activity's onActivityResult with request code
                // 41, not here, and onChanged is not passed along.
                dlg.dismiss(); act.startActivityForResult(Intent(act, ScanActivity::class.java), 41)
            }
            addRow(box, act, "⌨  Enter license code", 0xFF1A1F27.toInt()) { dlg.dismiss(); askKey(act, null, onChanged) }
            addRow(box, act, "✉  Request a license", 0xFF1A1F27.toInt()) { dlg.dismiss(); openRequest(act) }
            addRow(box, act, "?  Lost your license?", 0xFF1A1F27.toInt()) { dlg.dismiss(); askLost(act) }
        } else {
            addRow(box, act, "↻  Check license now", 0xFF1A1F27.toInt()) {
                statusTv.text = "Checking…"
                // The dialog stays open. The status is refreshed after the check-in, whether or
                // not it succeeded.
                checkin(act) { statusTv.text = statusLine(act); onChanged?.invoke() }
            }
        }
        // disclaimer altijd zichtbaar
        box.addView(Ui.text(
            act,
            "Meterly is a personal project. We do our best to measure as accurately as possible, but give no guarantee of 100% accuracy.",
            11f,
            0xFF8A93A0.toInt(),
        ))
        dlg.show()
    }

    /**
     * Each button is full width and is followed by an 8dp gap.
     */
    private fun addRow(box: LinearLayout, act: Activity, label: String, color: Int, action: () -> Unit) {
        box.addView(Ui.button(act, label, color) { action() }, Ui.matchWrap())
        box.addView(Ui.gap(act, 8))
    }

    fun openRequest(act: Activity) {
        // Only a Dutch locale gets "nl"; every other language gets "en".
        val lang = if (java.util.Locale.getDefault().language == "nl") "nl" else "en"
        act.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(base(act) + "/sync/license?device=" + deviceId(act) + "&lang=" + lang)),
        )
    }

    /**
     * A non-null preset fills the field and switches the title to a confirmation question.
     */
    fun askKey(act: Activity, preset: String?, onChanged: (() -> Unit)?) {
        val input = EditText(act).apply {
            hint = "BVS-XXXX-XXXX-XXXX-XXXX"
            setText(preset ?: ""); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setTextColor(0xFFE6E9EE.toInt())
        }
        val box = LinearLayout(act).apply { setPadding(Ui.dp(act, 20), Ui.dp(act, 8), Ui.dp(act, 20), 0) }
        box.addView(input, Ui.matchWrap())
        AlertDialog.Builder(act)
            .setTitle(if (preset != null) "Activate this license?" else "Enter license code")
            .setView(box)
            .setPositiveButton("Activate") { _, _ ->
                val key = LicenseKey.normalize(input.text.toString())
                // normalize returns null for input it rejects, and that case is reported without
                // any network call.
                if (key == null) {
                    result(act, "That is not a valid license code (BVS-XXXX-XXXX-XXXX-XXXX).", onChanged)
                } else activate(act, key) { err -> result(act, err, onChanged) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun askLost(act: Activity) {
        val email = EditText(act).apply {
            hint = "E-mail address"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setTextColor(0xFFE6E9EE.toInt())
        }
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(act, 20), Ui.dp(act, 8), Ui.dp(act, 20), 0) }
        box.addView(Ui.text(act, "The e-mail address you requested the license with. We send the code to that address.", 13f, 0xFF8A93A0.toInt()))
        box.addView(email, Ui.matchWrap())
        AlertDialog.Builder(act).setTitle("Lost your license?").setView(box)
            .setPositiveButton("Send") { _, _ ->
                val app = act.applicationContext
                // The address is only trimmed and is sent unchecked, without the device body.
                val mail = email.text.toString().trim()
                Thread {
                    val msg = try {
                        val r = post(app, "/api/v1/lost", JSONObject().put("email", mail))
                        // Both replies are worded conditionally, so neither confirms whether a
                        // license exists for the address.
                        if (r.optBoolean("mail"))
                            "If a license belongs to $mail, we have sent it there. Please also check your spam folder."
                        else
                            "Your request has been received. If a license belongs to $mail, we will send it to you."
                    } catch (_: Exception) {
                        "No connection to meterly.example. Check the internet connection and try again."
                    }
                    main.post {
                        // No dialog is shown if the activity is finishing by the time the request
                        // returns.
                        if (!act.isFinishing)
                            AlertDialog.Builder(act).setMessage(msg).setPositiveButton("OK", null).show()
                    }
                }.start()
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun result(act: Activity, error: String?, onChanged: (() -> Unit)?) {
        // Skips all dialogs once the activity is finishing.
        if (act.isFinishing) return
        if (error == null) {
            AlertDialog.Builder(act).setTitle("License activated ✓").setMessage(statusLine(act))
                .setPositiveButton("OK", null).show()
            // onChanged fires only on success, after the confirmation dialog is shown.
            onChanged?.invoke()
        } else {
            AlertDialog.Builder(act).setTitle("Not activated").setMessage(error)
                .setPositiveButton("OK", null).show()
        }
    }
}
