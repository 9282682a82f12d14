/*
 * Runs a full-screen flash-and-beep generator. On each display frame, doFrame picks the vsync on
 * which the next beat's flash will appear and passes the matching audible time to an audio thread
 * through beepQueue; that thread maps the time to an AudioTrack frame position and mixes the beep
 * template in there. The beat grid comes from a free-running grid anchored after resume, from a
 * grid fitted to another device's beeps heard by the microphone (LISTEN, then LOCKED), or, in NTP
 * mode, from whole multiples of the interval in UTC, with beat data put into a QR code on each
 * flash. A calibration run pairs front-camera flash detections with microphone beep detections and
 * saves the median offset as the generator trim. onResume sets fps, template and trim before it
 * starts the audio thread and the frame callback, and onPause stops these together with the mic,
 * camera and NTP clock.
 */
package com.selretor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Bundle
import android.view.Choreographer
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.selretor.app.core.FlashDetector
import com.selretor.app.core.PhaseFit
import com.selretor.app.core.Qr
import com.selretor.app.core.QrPayload
import com.selretor.app.core.Signals
import com.selretor.app.core.SyncEngine
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Registers itself as a Choreographer frame callback and re-posts on every frame, so all
 * scheduling and drawing state below is touched only on the UI thread, except the fields shared
 * with the audio and mic threads.
 */
@Suppress("DEPRECATION")
class GeneratorActivity : Activity(), Choreographer.FrameCallback {

    private lateinit var prefs: Prefs
    /**
     * Redrawn each frame from the values doFrame sets: white, phase, tc, sub and, in NTP mode, qr.
     */
    private lateinit var gen: GenView
    private lateinit var status: TextView
    private lateinit var panel: LinearLayout

    /**
     * Sample rate shared by the AudioTrack and by the nanoseconds-to-frames conversion in
     * audioLoop.
     */
    private val sr = Signals.SAMPLE_RATE
    /**
     * Assigned in onResume before startAudio, because audioLoop reads it once when the thread
     * starts.
     */
    private lateinit var template: FloatArray
    private var fps = 25.0
    /**
     * Configured interval in ns; an intervalSec of 1.0 gives 1_000_000_000.
     */
    private var nominalNs = 1_000_000_000L
    /**
     * Equals nominalNs in free run and NTP mode; only checkListen replaces it with a fitted value.
     */
    private var periodNs = 1e9          // adopted (measured) flash/beep period
    private var t0Ns = 0L               // adopted phase origin
    private var vsyncNs = 1e9 / 60.0    // measured display period (EMA of frame deltas)
    private var refreshHz = 60f         // refresh rate of the chosen display mode
    private var k = 0L                  // next grid index
    private var plannedVsync = -1L      // vsync time of the pending flash, -1 if none
    private var plannedBeat = 0L        // NTP mode: planned flash/beep beat index (display QR)
    private var plannedOffsetUs = 0L    // NTP mode: planned flash/beep time − the beat's target time (µs)
    /**
     * Zero means no previous frame yet, so the first frame skips the vsync estimate.
     */
    private var lastFrameNs = 0L
    /**
     * Timecode origin; onResume sets it to 0 and the next frame sets it again.
     */
    private var startNs = 0L
    /**
     * The screen is white while the frame time is below this value.
     */
    private var flashUntil = 0L

    // NTP mode: beats aligned to whole multiples of the interval in UTC
    private var ntpMode = false
    private var ntp: NtpClock? = null

    /**
     * FREE follows its own grid, LISTEN schedules nothing while the mic collects beeps, and LOCKED
     * follows the fitted grid and sends each beep at its exact target time.
     */
    private enum class Mode { FREE, LISTEN, LOCKED }
    @Volatile private var mode = Mode.FREE
    private var listenStartNs = 0L
    /**
     * Extra status line; in NTP mode updateStatus rebuilds it from the clock state on every
     * refresh.
     */
    private var message = ""

    /**
     * The UI thread adds times and the audio thread polls them. All times are in the
     * System.nanoTime base used by Choreographer and AudioTimestamp monotonic times.
     */
    private val beepQueue = ConcurrentLinkedQueue<Long>()   // target audible times

    // listen mode
    private var mic: MicInput? = null
    /**
     * The mic callback adds to it from another thread, so checkListen copies it under the list's
     * lock.
     */
    private val heard = Collections.synchronizedList(ArrayList<Long>())  // detected beeps, corrected to source clock
    /**
     * Also sets the listen timeout: beepsToHear + 6 intervals, so 16 s at a 1 s interval.
     */
    private val beepsToHear = 10

    // calibration
    private var calibrate = false
    private var calEngine: SyncEngine? = null
    private var calMic: MicInput? = null
    private var calCam: BrightnessCamera? = null
    /**
     * Once true, doFrame stops scheduling and hides the phase; startCalibration clears it.
     */
    @Volatile private var calDone = false
    private var calStartNs = 0L
    /**
     * Number of paired flash/beep measurements the engine needs before a trim is derived.
     */
    private val calTarget = 15

    private var flashes = 0
    private var lateFrames = 0
    private var lastStatusNs = 0L

    /**
     * Written by the audio thread on each loop pass and read only for the status text.
     */
    @Volatile private var audioTsOk = false
    @Volatile private var missedBeeps = 0

    /**
     * Builds an overlay panel whose buttons depend on the run type (calibration, NTP or manual
     * sync) over the generator view. pickDisplayMode needs prefs, so prefs is created first.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        pickDisplayMode()

        // NTP scheduling is turned off during calibration, so calibration always runs on the
        // free-run grid.
        calibrate = intent.getBooleanExtra("calibrate", false)
        ntpMode = prefs.ntpMode && !calibrate

        gen = GenView(this)
        status = Ui.text(this, "", 13f, 0xFFE6E9EE.toInt())
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xCC10141A.toInt())
            setPadding(Ui.dp(this@GeneratorActivity, 14), Ui.dp(this@GeneratorActivity, 12),
                Ui.dp(this@GeneratorActivity, 14), Ui.dp(this@GeneratorActivity, 12))
            addView(status)
            addView(Ui.gap(this@GeneratorActivity, 8))
            if (calibrate) {
                addView(Ui.button(this@GeneratorActivity, "Repeat calibration", 0xFF1F3A4D.toInt()) {
                    startCalibration()
                }, Ui.matchWrap())
                addView(Ui.gap(this@GeneratorActivity, 6))
                addView(Ui.button(this@GeneratorActivity, "Done", 0xFF1A1F27.toInt()) { finish() }, Ui.matchWrap())
            } else if (ntpMode) {
                addView(Ui.text(this@GeneratorActivity,
                    "NTP mode: flashes on every whole UTC second. Other NTP generators run in sync automatically. " +
                            "Tap the screen to hide this panel so the QR code is fully visible.",
                    12f, 0xFF8A93A0.toInt()))
            } else {
                addView(Ui.button(this@GeneratorActivity, "Sync to other device (listen to its beeps)", 0xFF1F3A4D.toInt()) {
                    startListen()
                }, Ui.matchWrap())
                addView(Ui.gap(this@GeneratorActivity, 6))
                addView(Ui.button(this@GeneratorActivity, "Free run", 0xFF1A1F27.toInt()) {
                    freeRun("Free run")
                }, Ui.matchWrap())
                addView(Ui.gap(this@GeneratorActivity, 6))
                addView(Ui.text(this@GeneratorActivity, "Tap the screen to hide/show this panel. Keep the centre clear for the camera.",
                    12f, 0xFF8A93A0.toInt()))
            }
        }
        // A tap on the generator view toggles the panel, so the QR code and the centre can be left
        // clear.
        gen.setOnClickListener {
            panel.visibility = if (panel.visibility == android.view.View.VISIBLE) android.view.View.GONE
            else android.view.View.VISIBLE
        }
        // The generator view fills the frame and the panel sits over it at the bottom.
        setContentView(FrameLayout(this).apply {
            addView(gen)
            addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
    }

    /**
     * Keeps only modes with the current resolution and takes the fastest whose refresh rate is
     * close to a whole multiple of the fps. At 25 fps, 50 Hz (ratio 2) and 100 Hz (ratio 4)
     * qualify but 90 Hz (3.6) does not. Without a match it takes the fastest mode, then the
     * current one. It also requests full brightness.
     */
    @Suppress("DEPRECATION")
    private fun pickDisplayMode() {
        val disp = windowManager.defaultDisplay
        val cur = disp.mode
        val modes = disp.supportedModes.filter {
            it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight
        }
        // Prefer the fastest mode whose ratio to the target fps is a whole number ≥ 2.
        val f = prefs.fps
        val chosen = modes.filter {
            val r = it.refreshRate / f
            // r >= 1.5 together with the closeness test means r must round to a whole number of at
            // least 2.
            r >= 1.5 && abs(r - Math.round(r)) < 0.002
        }.maxByOrNull { it.refreshRate } ?: modes.maxByOrNull { it.refreshRate } ?: cur
        refreshHz = chosen.refreshRate
        window.attributes = window.attributes.apply {
            preferredDisplayModeId = chosen.modeId
            screenBrightness = 1f
        }
    }

    /**
     * Immersive full screen: on API 30+ through insetsController, where a swipe shows the bars for
     * a moment, and through legacy flags on older versions.
     */
    @Suppress("DEPRECATION")
    private fun hideBars() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.run {
                hide(android.view.WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * Reloads the settings on every resume so changes take effect. Tick density: at most 72 frames
     * per interval gives one tick per frame with a major tick every 5. Otherwise there are 12
     * ticks per second with a major tick every 12. At 25 fps and 1 s that is 25 ticks; at 30 fps
     * and 4 s (120 frames) it is 48 ticks.
     */
    override fun onResume() {
        super.onResume()
        hideBars()
        fps = prefs.fps
        template = Signals.template(prefs.signal)
        nominalNs = (prefs.intervalSec * 1e9).toLong()
        // Trim is stored in ms; it is added to the latency in doFrame.
        trimNs = prefs.genTrimMs * 1e6
        gen.ticks = when {
            Math.round(fps * prefs.intervalSec).toInt() <= 72 -> Math.round(fps * prefs.intervalSec).toInt()
            else -> Math.round(prefs.intervalSec * 12).toInt() // fixed tick density
        }
        gen.majorEvery = if (Math.round(fps * prefs.intervalSec).toInt() <= 72) 5 else 12
        // Restarts the vsync estimate from the chosen mode, because the previous estimate may
        // belong to another mode.
        vsyncNs = 1e9 / refreshHz
        startNs = 0L
        freeRun(if (ntpMode) "Waiting for NTP…" else "Free run")
        gen.qr = null
        // Until the clock reports synced, scheduleNtp returns early, so NTP mode shows no flashes
        // and plays no beeps.
        if (ntpMode) NtpClock(prefs.ntpServer).also { it.start(); ntp = it }
        startAudio()
        Choreographer.getInstance().postFrameCallback(this)
        // A finished calibration is not restarted on resume; only the Repeat button restarts it.
        if (calibrate && !calDone) startCalibration()
    }

    /**
     * Stops the frame callback first so no new beeps are queued, then releases the mic, camera and
     * NTP clock, and joins the audio thread.
     */
    override fun onPause() {
        super.onPause()
        Choreographer.getInstance().removeFrameCallback(this)
        stopMic()
        stopCalibration()
        ntp?.stop(); ntp = null
        stopAudio()
    }

    /**
     * Resets the grid to the nominal period. t0Ns = 0 makes doFrame re-anchor 1.5 s after the next
     * frame. Only beeps still in beepQueue are dropped; ones the audio thread has already taken
     * still play.
     */
    private fun freeRun(msg: String) {
        stopMic()
        mode = Mode.FREE
        periodNs = nominalNs.toDouble()
        t0Ns = 0L
        k = 0L
        plannedVsync = -1L
        beepQueue.clear()
        message = msg
    }

    /**
     * Called once per vsync: it updates the vsync estimate, schedules or fires the flash for the
     * active run type, then pushes the display state to the view and re-posts itself.
     */
    override fun doFrame(frameTimeNanos: Long) {
        // vsync measurement
        if (lastFrameNs != 0L) {
            val dt = (frameTimeNanos - lastFrameNs).toDouble()
            // Only deltas within 0.5–1.5 of the estimate count, so a dropped frame (about 33 ms at
            // 60 Hz) does not pull the average. Each accepted delta has weight 0.02.
            if (dt > vsyncNs * 0.5 && dt < vsyncNs * 1.5)
                vsyncNs = vsyncNs * 0.98 + dt * 0.02
        }
        lastFrameNs = frameTimeNanos
        if (startNs == 0L) startNs = frameTimeNanos
        // free-run phase anchor: grid beeps start ~1.5 s in (NTP mode aligns to UTC instead)
        if (mode == Mode.FREE && t0Ns == 0L) {
            t0Ns = frameTimeNanos + 1_500_000_000L
            k = 0L
        }

        // Time from this callback to the frame being visible; at 60 Hz that is 41.7 ms plus trim.
        val latency = vsyncNs * 2.5 + trimNs   // expected frame-callback-to-screen delay plus trim
        when {
            ntpMode -> scheduleNtp(frameTimeNanos, latency)
            mode == Mode.LISTEN -> checkListen(frameTimeNanos)
            calibrate && calDone -> {} // calibration finished: no schedule
            else -> {
                if (plannedVsync < 0L) {
                    val target = t0Ns + (k * periodNs).toLong()
                    // Plans only once the target is less than 300 ms away; until then it checks
                    // again on each frame.
                    if (target - frameTimeNanos < 300_000_000L) {
                        // If even the next vsync would show the flash after the target, this beat
                        // is skipped with no flash or beep.
                        if (target - latency < frameTimeNanos + vsyncNs) {
                            k++
                        } else {
                            // Rounds to the nearest vsync. At 60 Hz with latency 41.7 ms and the
                            // target 200 ms ahead: 158.3 / 16.67 = 9.5, which rounds to 9. The
                            // flash is at now + 150 ms and visible at about 191.7 ms.
                            val n = ((target - latency - frameTimeNanos) / vsyncNs).roundToLong()
                            plannedVsync = (n * vsyncNs).toLong() + frameTimeNanos
                            // LOCKED beeps at the exact target so the sound follows the other
                            // device. Otherwise the beep goes to the flash's visible time, so
                            // sound and light match.
                            beepQueue.add(if (mode == Mode.LOCKED) target else plannedVsync + latency.toLong())
                        }
                    }
                }
                // Fires on the first frame within half a vsync of the planned one; a frame more
                // than half a vsync after it counts as late.
                if (plannedVsync >= 0L && frameTimeNanos >= plannedVsync - (vsyncNs / 2).toLong()) {
                    if (frameTimeNanos > plannedVsync + vsyncNs / 2) lateFrames++
                    flashUntil = (Prefs.flashFrames(fps) * 1e9 / fps).toLong() + frameTimeNanos - vsyncNs.toLong() / 2
                    // k advances only here or on a skip, so each grid index gets at most one
                    // flash.
                    plannedVsync = -1L; k++; flashes++
                }
            }
        }

        gen.white = frameTimeNanos < flashUntil
        // Fraction of the period for the moment this frame becomes visible, in [0,1). null hides
        // the phase display.
        gen.phase = when {
            ntpMode -> ntpPhase(frameTimeNanos, latency)
            mode == Mode.LISTEN || t0Ns == 0L || (calibrate && calDone) -> null
            else -> ((frameTimeNanos + latency - t0Ns) / periodNs).mod(1.0)
        }
        gen.tc = timecode(frameTimeNanos - startNs)
        gen.sub = "${Prefs.fpsLabel(fps)} fps · ${if (ntpMode) "NTP" else mode.name}"
        gen.invalidate()

        // Status text and calibration progress refresh every 250 ms, not on every frame.
        if (frameTimeNanos - lastStatusNs > 250_000_000L) {
            lastStatusNs = frameTimeNanos
            if (calibrate && !calDone) checkCalibration(frameTimeNanos)
            updateStatus()
        }
        // Without re-posting, Choreographer would stop calling doFrame.
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Counts whole frames at fps since the start, then splits by the rounded rate. At 25 fps,
     * 3723.04 s gives 93076 frames, which is 01:02:03:01.
     */
    private fun timecode(ns: Long): String {
        val rate = Math.round(fps).toInt()
        val total = (ns * fps / 1e9).toLong()
        val f = total % rate
        val s = total / rate
        return "%02d:%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60, f)
    }

    /**
     * In NTP mode the message is rebuilt from the clock state before the status text is built. The
     * shown display rate comes from the measured vsync, not from the chosen mode.
     */
    private fun updateStatus() {
        val extra = when (mode) {
            Mode.LISTEN -> "Listening… heard ${heard.size}/$beepsToHear beeps. Other device must use the same signal and interval."
            else -> message
        }
        if (ntpMode) {
            ntp?.let {
                message = when {
                    it.synced -> "NTP ${prefs.ntpServer} · ±%.1f ms · beat ${plannedBeat}".format(it.uncertaintyNs / 1e6)
                    it.error != null -> "NTP: ${it.error}"
                    else -> "Waiting for NTP (${prefs.ntpServer})…"
                }
            }
        }
        status.text = "${if (ntpMode) "NTP" else mode.name} · ${Prefs.fpsLabel(fps)} fps · every %.0f s · %s\n"
            .format(prefs.intervalSec, prefs.signal.label) +
                "Display %.0f Hz · flashes $flashes · late frames $lateFrames · audio clock ${if (audioTsOk) "OK" else "estimated"} · missed beeps $missedBeeps\n"
                    .format(1e9 / vsyncNs) + extra
    }

    /**
     * Returns a value that scheduleNtp and ntpPhase add to a System.nanoTime-based time to get UTC
     * ns; it is null until the clock is synced. The difference between elapsedRealtimeNanos and
     * nanoTime is sampled on each call, so time spent in deep sleep is included.
     */
    private fun utcMinusMono(): Long? {
        val n = ntp ?: return null
        if (!n.synced) return null
        return n.offsetNs + (android.os.SystemClock.elapsedRealtimeNanos() - System.nanoTime())
    }

    // target(UTC) = beat × T; beat, offset and uncertainty are shown in the QR once the flash is shown
    private fun scheduleNtp(frameTimeNanos: Long, latency: Double) {
        val off = utcMinusMono() ?: return
        if (plannedVsync < 0L) {
            val beat = (frameTimeNanos + off + latency.toLong() + vsyncNs.toLong()) / nominalNs + 1
            val targetUtc = beat * nominalNs
            val target = targetUtc - off
            if (target - frameTimeNanos < 300_000_000L) {
                val n = ((target - latency - frameTimeNanos) / vsyncNs).roundToLong()
                plannedVsync = (n * vsyncNs).toLong() + frameTimeNanos
                // The beep goes to the rounded visible time of the flash, not the exact target,
                // and the difference is reported in plannedOffsetUs.
                val shown = plannedVsync + latency.toLong()
                beepQueue.add(shown)
                plannedBeat = beat
                plannedOffsetUs = (shown - target) / 1000
            }
        }
        if (plannedVsync >= 0L && frameTimeNanos >= plannedVsync - (vsyncNs / 2).toLong()) {
            if (frameTimeNanos > plannedVsync + vsyncNs / 2) lateFrames++
            flashUntil = (Prefs.flashFrames(fps) * 1e9 / fps).toLong() + frameTimeNanos - vsyncNs.toLong() / 2
            plannedVsync = -1L; flashes++
            gen.qr = Qr.encode(
                QrPayload(plannedBeat, plannedOffsetUs, (ntp?.uncertaintyNs ?: 0L) / 1000,
                    nominalNs / 1_000_000, "").encode()
            )
        }
    }

    /**
     * Fraction of the interval that the UTC time of this frame's visible moment has reached;
     * floorMod keeps the result in [0,1) even for negative sums.
     */
    private fun ntpPhase(frameTimeNanos: Long, latency: Double): Double? {
        val off = utcMinusMono() ?: return null
        val target = frameTimeNanos + latency.toLong() + off
        return Math.floorMod(target, nominalNs).toDouble() / nominalNs
    }

    // ── listen-to-other-device sync ──
    private fun startListen() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            return
        }
        mode = Mode.LISTEN
        plannedVsync = -1L
        beepQueue.clear()
        heard.clear()
        listenStartNs = System.nanoTime()
        // subtract the sound travel time over the configured distance
        val distNs = (prefs.distanceM / Prefs.SPEED_OF_SOUND * 1e9).toLong()
        mic = MicInput(this, template, AudioTimestamp.TIMEBASE_MONOTONIC, prefs.intervalSec * 0.5) { t, _ -> heard.add(t - distNs) }.also { it.start() }
    }

    /**
     * Code 3 (calibration) needs every permission granted. Code 2 retries listening when the mic
     * permission is granted; any other outcome sets only a message.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 3) {
            if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                startCalibration()
            } else {
                message = "Camera and microphone permission are needed to calibrate"
                panel.visibility = android.view.View.VISIBLE
            }
            return
        }
        if (requestCode != 2 || grantResults.firstOrNull() != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            message = "Microphone permission is needed to sync"
            return
        }
        startListen()
    }

    /**
     * Called each frame in LISTEN. A mic error or a timeout of beepsToHear + 6 intervals falls
     * back to free run. After 10 beeps it fits a period and phase and switches to LOCKED.
     */
    private fun checkListen(now: Long) {
        mic?.error?.let { freeRun(it); return }
        if (heard.size < beepsToHear) {
            if (now - listenStartNs > nominalNs * (beepsToHear + 6)) {
                freeRun("No beeps heard (${heard.size}). Turn the other device up or move closer.")
            }
            return
        }
        // Copies the list under its lock, because the mic callback can still be adding to it.
        val times = synchronized(heard) { heard.toList() }
        val fit = PhaseFit.fit(times, nominalNs)
        stopMic()
        if (fit == null) {
            freeRun("Sync failed: beeps were not regular. Check interval setting and try again.")
            return
        }
        periodNs = fit.periodNs
        t0Ns = fit.t0Ns
        // The first grid index at least 400 ms ahead, outside the 300 ms planning window. If now
        // is 12.3 periods after t0Ns at 1 s, then 12.7 rounds up to 13.
        k = ceil((now + 400_000_000L - t0Ns) / periodNs).toLong()
        plannedVsync = -1L
        mode = Mode.LOCKED
        message = "Locked to other device · clock diff %+.0f ppm · fit ±%.2f ms (%d beeps) · distance %.1f m · re-sync every few minutes"
            .format(fit.ppm(nominalNs), fit.residualMs, fit.used, prefs.distanceM)
    }

    /**
     * Stopping is idempotent: a second call sees mic as null.
     */
    private fun stopMic() {
        mic?.stop()
        mic = null
    }

    // ── calibration: camera + mic measure screen-vs-sound latency via a mirror ──
    private fun startCalibration() {
        val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (needed.any { checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }) {
            requestPermissions(needed, 3)
            return
        }
        stopCalibration()
        calDone = false
        gen.doneColor = null
        val engine = SyncEngine(nominalNs).also { calEngine = it }
        // The detector is built with 0.4 of the interval in ns, which is 400 ms at 1 s.
        val flashDet = FlashDetector((prefs.intervalSec * 4e8).toLong())
        // ignore anything captured during the first 4 s
        val calStart = android.os.SystemClock.elapsedRealtimeNanos() + 4_000_000_000L
        calMic = MicInput(this, template, AudioTimestamp.TIMEBASE_BOOTTIME, prefs.intervalSec * 0.4) { t, _ ->
            if (t > calStart) engine.addAudio(t)
        }.also { it.start() }
        calCam = BrightnessCamera(this, CameraCharacteristics.LENS_FACING_FRONT) { s, e, b ->
            flashDet.push(FlashDetector.Frame(s, e, b))?.let { t -> if (t > calStart) engine.addVideo(t) }
        }.also { it.start() }
        calStartNs = System.nanoTime()
        panel.visibility = android.view.View.GONE
        freeRun("Calibrating… hold the phone ~30 cm in front of a mirror, screen facing the mirror")
        gen.mirrorText = "CALIBRATING  0 / $calTarget"
    }

    /**
     * Runs every 250 ms from doFrame. It feeds the engine the current boot time, updates the
     * counter in the mirror text, and ends on a device error, on reaching calTarget or after 45 s.
     */
    private fun checkCalibration(now: Long) {
        val engine = calEngine ?: return
        engine.process(android.os.SystemClock.elapsedRealtimeNanos())
        val stats = engine.stats()
        gen.mirrorText = "CALIBRATING  ${stats?.n ?: 0} / $calTarget"
        val err = calCam?.error ?: calMic?.error
        if (err != null) {
            endCalibration(-1, "Calibration failed: $err")
            return
        }
        if (stats != null && stats.n >= calTarget) {
            // the median screen-vs-sound offset is subtracted from the saved generator trim
            val med = stats.median
            val old = prefs.genTrimMs
            // Subtracting the median moves trim, and with it the latency used in doFrame. From an
            // old trim of 0 and a median of +12.0 ms, the new trim is −12.0 ms, which shifts each
            // free-run beep 12 ms earlier relative to its flash vsync.
            val newTrim = old - med
            prefs.genTrimMs = newTrim
            trimNs = newTrim * 1e6
            // A spread below 3 ms counts as good (result 1); otherwise the result is 0, shown as
            // CHECK.
            val good = stats.std < 3.0
            endCalibration(if (good) 1 else 0,
                ("Calibration done. Screen vs. sound was %+.1f ms (median, σ %.1f ms, %d of %d used).\n"
                        .format(med, stats.std, stats.used, stats.n) +
                        "Generator trim %+.1f → %+.1f ms (saved).\n".format(old, newTrim) +
                        (calCam?.info ?: "") +
                        if (stats.std >= 3.0) "\nSpread is high: repeat with the chirp signal, a bit closer to the mirror." else ""))
            return
        }
        if (now - calStartNs > 45_000_000_000L) {
            endCalibration(-1, "Calibration failed: saw ${engine.videoCount} flashes, heard ${engine.audioCount} beeps.\n" +
                    "Use a mirror, turn the media volume up and dim the room light.")
        }
    }

    /**
     * Result 1 shows green DONE, 0 shows CHECK, and anything else shows FAILED. Setting calDone
     * and clearing the plan and queue stops further flashes and beeps; a flash already on screen
     * still runs out.
     */
    private fun endCalibration(result: Int, msg: String) {
        calDone = true
        stopCalibration()
        beepQueue.clear()
        plannedVsync = -1L
        gen.doneColor = when (result) { 1 -> 0xFF1E5B3C.toInt(); 0 -> 0xFF6B5420.toInt(); else -> 0xFF6B2A2A.toInt() }
        gen.mirrorText = when (result) { 1 -> "DONE ✓"; 0 -> "CHECK"; else -> "FAILED" }
        message = msg
        panel.visibility = android.view.View.VISIBLE
    }

    /**
     * Releases the calibration mic and camera; it is safe to call when they are already null.
     */
    private fun stopCalibration() {
        calMic?.stop(); calMic = null
        calCam?.stop(); calCam = null
    }

    // ── audio playback: AudioTrack with timestamp-based frame mapping ──
    private var audioThread: Thread? = null
    /**
     * Loop flag for audioLoop; volatile because stopAudio clears it from the UI thread.
     */
    @Volatile private var audioRunning = false
    /**
     * Added to the frame latency; set from prefs in onResume and replaced when calibration
     * finishes.
     */
    private var trimNs = 0.0

    /**
     * The guard keeps a second resume from starting a second thread while one is running.
     */
    private fun startAudio() {
        if (audioRunning) return
        audioRunning = true
        audioThread = Thread({ audioLoop() }, "gen-audio").also { it.start() }
    }

    /**
     * The loop ends after its current blocking write; the join waits at most 800 ms.
     */
    private fun stopAudio() {
        audioRunning = false
        audioThread?.join(800)
        audioThread = null
    }

    /**
     * Streams silence in fixed blocks and mixes in each beep at the frame position mapped from its
     * target time. Writes block, so each pass of the loop keeps pace with playback.
     */
    private fun audioLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val fmt = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(sr)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        val minBuf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(fmt)
            .setBufferSizeInBytes(minBuf * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)   // Android 8+
            .build()
        track.play()

        val tpl = template
        val blockFrames = 192   // 4 ms per write
        val block = FloatArray(blockFrames)
        val ts = AudioTimestamp()
        var tsFrame = 0L
        var tsNanos = 0L
        var tsOk = false
        val pending = ArrayList<Long>()   // beep start frame positions
        var written = 0L

        try {
            while (audioRunning) {
                // refresh the frame↔nanos mapping
                if (track.getTimestamp(ts)) {
                    tsFrame = ts.framePosition
                    tsNanos = ts.nanoTime
                    tsOk = true
                }
                audioTsOk = tsOk

                // convert newly scheduled beep targets to frame positions
                while (true) {
                    val t = beepQueue.poll() ?: break
                    val idx = if (tsOk) {
                        // Frame index = timestamp frame + sr × seconds past the timestamp time; a
                        // target 0.25 s later lands sr/4 frames after tsFrame.
                        tsFrame + (sr * (t - tsNanos) / 1e9).toLong()
                    } else {
                        // With no timestamp yet, the current playback head is paired with the
                        // current time instead.
                        track.playbackHeadPosition + (sr * (t - System.nanoTime()) / 1e9).toLong()
                    }
                    // A start before written falls in audio already handed to the track, so it is
                    // counted as missed, not played late.
                    if (idx >= written) pending.add(idx) else missedBeeps++
                }

                java.util.Arrays.fill(block, 0f)
                val iter = pending.iterator()
                while (iter.hasNext()) {
                    val beepStart = iter.next()
                    // Adds template sample j = written + i − beepStart at 0.8 gain; overlapping
                    // beeps add up. With beepStart = written + 100, samples 0–91 fill block slots
                    // 100–191.
                    for (i in 0 until blockFrames) {
                        val j = written + i - beepStart
                        if (j in 0 until tpl.size) block[i] += tpl[j.toInt()] * 0.8f
                    }
                    // Removed once the template's last sample falls within this block.
                    if (written + blockFrames - beepStart >= tpl.size) iter.remove()
                }
                track.write(block, 0, blockFrames, AudioTrack.WRITE_BLOCKING)
                // written counts frames from the start of the track, the same numbering as
                // framePosition and playbackHeadPosition.
                written += blockFrames
            }
        } finally {
            // Runs even if a write throws, so the track is always released.
            track.stop()
            track.release()
        }
    }
}
