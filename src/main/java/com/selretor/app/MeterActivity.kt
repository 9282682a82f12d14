/*
 * Measures how far a sound lags or leads a light flash: camera frames and microphone beeps are
 * timed on the shared boot-time clock and matched into offsets. Each camera frame goes through
 * onImage on the camera thread: its centre brightness feeds FlashDetector, and detected flash
 * times go to SyncEngine. Microphone detections have the acoustic travel time removed before they
 * reach the same engine. A 100 ms tick on the main thread runs engine.process and, in NTP mode,
 * feeds AbsoluteTracker with the matched pairs, flashes and decoded QR payloads. Nothing is
 * counted until measureFromNs is set, one second after the camera exposure has been locked;
 * onResume rebuilds the engines and onPause tears everything down.
 */
package com.selretor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.AudioTimestamp
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

import com.selretor.app.core.AbsoluteTracker
import com.selretor.app.core.CameraTiming
import com.selretor.app.core.FlashDetector
import com.selretor.app.core.Qr
import com.selretor.app.core.QrPayload
import com.selretor.app.core.Signals
import com.selretor.app.core.SyncEngine

class MeterActivity : Activity() {
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs
    private lateinit var engine: SyncEngine
    /**
     * Only created in start when ntpMode is on, and set back to null in stop, so every reader
     * checks it for null.
     */
    private var ntp: NtpClock? = null
    private var ntpMode = false

    private val flash = FlashDetector()

    /**
     * Engine counts as seen at the previous render; a rise between two ticks lights the dial's
     * flash or beep marker.
     */
    private var lastVideoCount = 0
    private var lastAudioCount = 0

    private var fps = 25.0
    private var distNs = 0L

    private lateinit var texture: TextureView
    private lateinit var roi: RoiOverlay
    private lateinit var dial: OffsetDial
    private lateinit var statsText: TextView
    private lateinit var info: TextView

    private var camThread: HandlerThread? = null
    private var camHandler: Handler? = null
    private var qrThread: HandlerThread? = null
    private var qrHandler: Handler? = null

    private lateinit var tracker: AbsoluteTracker
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var builder: CaptureRequest.Builder? = null
    private var reader: ImageReader? = null
    private var mic: MicInput? = null

    @Volatile private var exposureNs = 0L
    @Volatile private var frameDurNs = 0L
    @Volatile private var isoValue = 0
    @Volatile private var skewNs = 0L
    @Volatile private var brightness = 0.0
    @Volatile private var lastTs = 0L
    @Volatile private var realtimeClock = false
    /**
     * Offset added to camera timestamps when the sensor clock is not the realtime one. It is
     * sampled once per openCamera, not per frame.
     */
    @Volatile private var monoToBoot = 0L
    @Volatile private var measuredFps = 0.0
    /**
     * While this is Long.MAX_VALUE, every `t > measureFromNs` test fails, so no flash or beep is
     * recorded; start and resetMeasurement put it back to that value.
     */
    @Volatile private var measureFromNs = Long.MAX_VALUE // measuring starts once the exposure has settled
    @Volatile private var manualActive = false
    /**
     * lastQrTry and qrBusy together limit QR decoding to one job at a time and one attempt per 150
     * ms of frame time.
     */
    @Volatile private var lastQrTry = 0L
    @Volatile private var qrBusy = false

    private var range: Range<Int>? = null
    private var expRange: Range<Long>? = null
    private var isoRange: Range<Int>? = null
    private var rangesText = ""
    private var manualOk = false
    /**
     * Replaced by the CameraTiming choice in openCamera; lockExposure uses it both as the frame
     * duration and as the manual exposure time.
     */
    private var targetFrameNs = 20_000_000L          // target frame duration from the fps choice
    private var previewSize: Size = Size(1280, 720)  // source (raw) preview size
    /**
     * Written in openCamera and read by render, which shows "starting…" while it is still null.
     */
    @Volatile private var camChoice: CameraTiming.Choice? = null
    private var camError: String? = null
    private var started = false
    // Asked once per screen: after a refusal, resuming keeps the message and does not ask again.
    private var asked = false
    /**
     * Kept so that stop can release the Surface that createSession wrapped around the preview
     * texture.
     */
    private var previewSurface: Surface? = null

    /**
     * Runs on the camera thread for each completed capture of the repeating request. lockExposure
     * reads the latest exposure and ISO from here as the starting point for its manual values.
     */
    private val captureCb = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, result: TotalCaptureResult) {
            // Skew falls back to 0 when the result lacks it; the other three values keep their
            // last reading when absent.
            skewNs = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW) ?: 0L
            result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { exposureNs = it }
            result.get(CaptureResult.SENSOR_FRAME_DURATION)?.let { frameDurNs = it }
            result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { isoValue = it }
        }
    }

    /**
     * Order matters: engine.process first yields the offset pairs matched up to now, those pairs
     * then go to the tracker, and the absolute result is computed only once NTP reports synced.
     * The runnable posts itself again, so one ui.post keeps it running until removeCallbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtimeNanos()
            val pairs = engine.process(now)
            if (ntpMode) for ((a, v) in pairs) tracker.addPair(a, v)
            val n = ntp
            if (ntpMode && n != null && n.synced) tracker.compute(n.offsetNs)
            render()
            ui.postDelayed(this, 100)
        }
    }

    /**
     * Builds the whole screen in code: camera preview with box overlay, the offset dial, the stats
     * text, a row of four buttons and a hidden details text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.setBackgroundColor(0xFF0E1116.toInt())

        texture = TextureView(this)
        // The preview crop is realigned when the size changes.
        texture.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyCrop() }
        roi = RoiOverlay(this)
        dial = OffsetDial(this)

        statsText = Ui.text(this, "", 14f, 0xFFE6E9EE.toInt()).apply { gravity = Gravity.CENTER }
        info = Ui.text(this, "", 12f, 0xFF8A93A0.toInt()).apply { visibility = View.GONE }

        // Raw pixel sizes; the camera box is 26% of the screen height, and the dial side is the
        // smaller of 86% of the width and 40% of the height.
        val sw = resources.displayMetrics.widthPixels
        val sh = resources.displayMetrics.heightPixels
        val camH = (sh * 0.26).toInt()
        // Dial: 86% of the width, at most 40% of the screen height.
        val side = min((sw * 0.86).toInt(), (sh * 0.40).toInt())

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val camera = FrameLayout(this)
        camera.addView(texture)
        camera.addView(roi)
        camera.addView(
            Ui.text(this, "Put the flash inside the box", 12f, 0xFFE6E9EE.toInt()).apply {
                setBackgroundColor(0x88000000.toInt())
                setPadding(Ui.dp(this@MeterActivity, 8), Ui.dp(this@MeterActivity, 4),
                    Ui.dp(this@MeterActivity, 8), Ui.dp(this@MeterActivity, 4))
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            ).apply { topMargin = Ui.dp(this@MeterActivity, 8) }
        )
        // Width is the screen width minus 24 dp with a 12 dp left margin, which leaves 12 dp on
        // each side.
        root.addView(camera, LinearLayout.LayoutParams(sw - Ui.dp(this, 24), camH).apply {
            topMargin = Ui.dp(this@MeterActivity, 18); leftMargin = Ui.dp(this@MeterActivity, 12)
        })
        root.addView(dial, LinearLayout.LayoutParams(sw, side).apply { topMargin = Ui.dp(this@MeterActivity, 4) })

        val col = Ui.vbox(this, 10)
        col.addView(statsText, Ui.matchWrap())
        col.addView(Ui.gap(this, 8))
        val btnRow = Ui.hbox(this)
        // Makes a new params object per button, each with weight 1, so the four buttons split the
        // row width equally.
        val bp = {
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Ui.dp(this@MeterActivity, 6) }
        }
        btnRow.addView(Ui.button(this, "Reset", 0xFF1A1F27.toInt()) { resetMeasurement() }, bp())
        btnRow.addView(Ui.button(this, "Set zero", 0xFF1F3A4D.toInt()) { setZero() }, bp())
        // With the zero reference at 0.0, render shows the raw median and drops the "zero ref"
        // note.
        btnRow.addView(Ui.button(this, "Clear zero", 0xFF1A1F27.toInt()) { prefs.zeroMs = 0.0 }, bp())
        btnRow.addView(Ui.button(this, "Details", 0xFF1A1F27.toInt()) {
            info.visibility = if (info.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }, bp())
        // Restyles the buttons after they are added; the safe cast skips any child that is not a
        // Button.
        for (i in 0 until btnRow.childCount) {
            (btnRow.getChildAt(i) as? Button)?.apply {
                textSize = 14f
                setPadding(Ui.dp(this@MeterActivity, 4), Ui.dp(this@MeterActivity, 12),
                    Ui.dp(this@MeterActivity, 4), Ui.dp(this@MeterActivity, 12))
            }
        }
        col.addView(btnRow)
        col.addView(Ui.gap(this, 8))
        col.addView(info)
        root.addView(col)

        // The column is wrapped in a ScrollView so the details text stays reachable on short
        // screens.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Prefs are read again on every resume and the engine and tracker are built anew, so changed
     * settings take effect and earlier measurements are dropped.
     */
    override fun onResume() {
        super.onResume()
        fps = prefs.fps
        // Travel time in ns: distance divided by speed gives seconds. For example, 0.01 s of
        // travel becomes 10,000,000 ns, and that amount is later subtracted from each beep time.
        distNs = ((prefs.distanceM / Prefs.SPEED_OF_SOUND) * 1e9).toLong() // physics: sound is slower than the light of the flash
        // Interval seconds to ns, e.g. 2.0 s becomes 2,000,000,000.
        engine = SyncEngine((prefs.intervalSec * 1e9).toLong())
        tracker = AbsoluteTracker((prefs.intervalSec * 1e9).toLong())
        ntpMode = prefs.ntpMode
        // Refractory gap: 40% of the interval.
        flash.refractoryNs = (prefs.intervalSec * 4e8).toLong()

        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Three cases: everything granted starts at once; first refusal asks and still posts the
        // tick; a later resume after a refusal returns early, so the tick is not posted and the
        // refusal message stays.
        if (perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) start()
        else if (!asked) { asked = true; requestPermissions(perms, 1) }
        else return
        ui.post(tick)
    }

    /**
     * On refusal the tick is removed, because render would otherwise overwrite the permission
     * message 100 ms later.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Start ONLY when ALL are granted (decided on the whole array).
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) start()
        else { ui.removeCallbacks(tick); statsText.text = "Camera and microphone permission are needed." }
    }

    /**
     * The tick is removed before stop, so no further render runs while the camera, mic and threads
     * are released; the next onResume starts all of them again.
     */
    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(tick)
        stop()
    }

    /**
     * The started flag makes a second call harmless, for example when onResume and the permission
     * result both call it. The handler threads are created first because the ImageReader listener
     * and the camera callbacks need camHandler.
     */
    private fun start() {
        if (started) return
        started = true
        camThread = HandlerThread("cam").also { it.start() }
        camHandler = Handler(camThread!!.looper)
        if (ntpMode) {
            ntp = NtpClock(prefs.ntpServer).also { it.start() }
            qrThread = HandlerThread("qr").also { it.start() }
            qrHandler = Handler(qrThread!!.looper)
        }
        // Measuring stays off until lockExposure calls startMeasuring.
        measureFromNs = Long.MAX_VALUE

        // Mic timestamps use the boot-time base, the same base as elapsedRealtimeNanos and the
        // converted camera times. The fourth argument is the same 0.4 × interval fraction used for
        // the flash refractory gap.
        mic = MicInput(this, Signals.template(prefs.signal), AudioTimestamp.TIMEBASE_BOOTTIME, prefs.intervalSec * 0.4) { t, _ ->
            // Sound counts only from the start of measuring; the distance is subtracted.
            if (t > measureFromNs) engine.addAudio(t - distNs)
        }.also { it.start() }

        // If the texture is not ready yet, the camera opens from the listener once it is.
        if (texture.isAvailable) openCamera()
        else texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) = openCamera()
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            // Returning true leaves releasing the SurfaceTexture to the TextureView.
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
    }

    /**
     * The started flag is cleared first, so a camera that opens afterwards is closed in onOpened.
     * Each close is wrapped on its own, so one failure does not stop the remaining resources from
     * being released.
     */
    private fun stop() {
        if (!started) return
        started = false
        mic?.stop(); mic = null
        try { session?.close() } catch (_: Exception) {}
        try { device?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        previewSurface?.release(); previewSurface = null
        session = null; device = null; reader = null
        // quitSafely lets messages already queued on the camera thread run before it ends.
        camThread?.quitSafely(); camThread = null; camHandler = null
        ntp?.stop(); ntp = null
        qrThread?.quitSafely(); qrThread = null; qrHandler = null
    }

    /**
     * Only reached from start, and start only runs after both permissions were granted.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        if (!started) return
        try {
            // Any exception in this block, including first() on an empty camera list or the stream
            // map being null, is caught below and shown as camError in the details.
            val mgr = getSystemService(CameraManager::class.java)
            // Back camera (LENS_FACING_BACK), otherwise the first one available.
            val camId = mgr.cameraIdList.firstOrNull {
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: mgr.cameraIdList.first()
            val ch = mgr.getCameraCharacteristics(camId)

            val tsSrc = ch.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
            // A realtime timestamp source shares the elapsedRealtime base; any other source is
            // converted in onImage with monoToBoot.
            realtimeClock = tsSrc == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
            // Example: elapsedRealtime 9,000,000 ns and nanoTime 4,000,000 ns give an offset of
            // 5,000,000, which is added to each camera timestamp.
            monoToBoot = SystemClock.elapsedRealtimeNanos() - System.nanoTime()

            val ranges = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: emptyArray()
            rangesText = ranges.joinToString(" ") { "[${it.lower},${it.upper}]" }
            // Key upper × 1000 + lower picks the highest upper first, then the highest lower:
            // [15,30] scores 30015 and [30,30] scores 30030, so the fixed range wins. An empty
            // array leaves range null, and then no AE range is set.
            range = ranges.maxByOrNull { it.upper * 1000 + it.lower }

            // Null capabilities give false, so the code falls back to auto exposure with AE/AWB
            // lock.
            manualOk = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true
            expRange = ch.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            isoRange = ch.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)

            val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // NTP mode: the largest 16:9 size up to 1280 wide (for the QR); otherwise the smallest size that suffices.
            val analysisSize = map.getOutputSizes(ImageFormat.YUV_420_888).let { sz ->
                if (ntpMode)
                    // 16:9 test: 1280×720 gives 1280×9 = 11520 and 720×16 = 11520. In non-NTP mode
                    // the smallest size of at least 320×240 and at most 1280 wide is chosen
                    // instead.
                    sz.filter { it.width <= 1280 && it.width * 9 == it.height * 16 }
                        .maxByOrNull { it.width * it.height }
                        ?: sz.filter { it.width <= 1280 }.maxByOrNull { it.width * it.height } ?: Size(1280, 720)
                else sz.filter { it.width >= 320 && it.height >= 240 && it.width <= 1280 }
                    .minByOrNull { it.width * it.height } ?: Size(640, 480)
            }
            // Preview 16:9, up to 1280x720.
            previewSize = map.getOutputSizes(SurfaceTexture::class.java)
                .filter { it.width <= 1280 && it.height <= 720 && it.width * 9 == it.height * 16 }
                .maxByOrNull { it.width * it.height } ?: Size(1280, 720)
            // Both streams are in one request, so the slower stream's minimum frame duration
            // limits the pair.
            var hwMin = max(
                map.getOutputMinFrameDuration(ImageFormat.YUV_420_888, analysisSize),
                map.getOutputMinFrameDuration(SurfaceTexture::class.java, previewSize))
            val hwMax = ch.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION) ?: Long.MAX_VALUE
            // No minimum frame duration given: derive it from the highest fps.
            if (hwMin <= 0L) hwMin = (1e9 / (range?.upper ?: 30)).toLong()
            // If neither stream gave a minimum, an upper fps of 30 yields 33,333,333 ns; with no
            // fps range, 30 is assumed.
            val choice = CameraTiming.choose(hwMin, hwMax)
            camChoice = choice
            targetFrameNs = choice.frameNs
            // The crop depends on the previewSize chosen just above, so it is applied again on the
            // main thread.
            ui.post { applyCrop() }

            // Up to 6 images can be held at once; onImage closes each one in its finally block, so
            // buffers come back.
            val newReader = ImageReader.newInstance(analysisSize.width, analysisSize.height, ImageFormat.YUV_420_888, 6)
            // Brightness analysis runs on the camera thread, not the UI thread.
            newReader.setOnImageAvailableListener({ onImage(it) }, camHandler)
            reader = newReader

            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                // Opened after `stop`: closed at once, so the camera is not held.
                override fun onOpened(d: CameraDevice) { device = d; if (started) createSession(d) else d.close() }
                override fun onDisconnected(d: CameraDevice) { d.close() }
                // The error code is stored for the details text, and the device is closed.
                override fun onError(d: CameraDevice, e: Int) { camError = "Camera error $e"; d.close() }
            }, camHandler)
        } catch (e: Exception) { camError = "Camera: ${e.message}" }
    }

    /** Centre-crops the preview without stretching; the ROI follows the same scale. */
    private fun applyCrop() {
        val tw = texture.width.toFloat(); val th = texture.height.toFloat()
        // The view may not be laid out yet; the layout-change listener calls this again later.
        if (tw <= 0f || th <= 0f) return
        // Example: a 1280×720 preview gives pv = 0.5625.
        val pv = previewSize.height.toFloat() / previewSize.width  // preview h/w
        val view = tw / th
        val m = Matrix()
        // Each branch scales one axis by a factor of at least 1 about the view centre: view/pv
        // exceeds 1 here, and pv/view is at least 1 in the else branch. The overflow is clipped,
        // and the ROI box takes the same factors so it covers the same pixels.
        if (view > pv) { val sy = view / pv; m.setScale(1f, sy, tw / 2, th / 2)
            roi.boxScaleX = 1f; roi.boxScaleY = sy }
        else { val sx = pv / view; m.setScale(sx, 1f, tw / 2, th / 2)
            roi.boxScaleX = sx; roi.boxScaleY = 1f }
        texture.setTransform(m); roi.invalidate()
    }

    private fun createSession(d: CameraDevice) {
        // Returns without a session if the texture or reader is gone; camError is not set in that
        // case.
        val st = texture.surfaceTexture ?: return
        // The buffer size matches previewSize, so the aspect ratio used by applyCrop matches the
        // frames actually drawn.
        st.setDefaultBufferSize(previewSize.width, previewSize.height)
        val surface = Surface(st).also { previewSurface = it }
        val r = reader ?: return
        // Both surfaces share one session and one request, so every frame goes to both the preview
        // and the analysis reader.
        d.createCaptureSession(listOf(surface, r.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                session = s
                val b = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                b.addTarget(surface); b.addTarget(r.surface)
                range?.let { b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
                builder = b
                // Auto exposure runs first so captureCb can record exposure and ISO values suited
                // to the scene.
                startRepeating(lock = false) // auto AE at start
                // Once it has settled, lock the exposure.
                camHandler?.postDelayed({ lockExposure() }, 1500)
            }
            override fun onConfigureFailed(s: CameraCaptureSession) { camError = "Camera session failed" }
        }, camHandler)
    }

    /** Switches to a manual exposure of one frame, with the ISO compensating;
     *  without manual control it locks auto AE and AWB. */
    private fun lockExposure() {
        // Does nothing if the session is not ready or was closed meanwhile.
        val b = builder ?: return
        val s = session ?: return
        // Manual control needs the capability and at least one capture result with a nonzero
        // exposure and ISO.
        if (manualOk && exposureNs > 0 && isoValue > 0) {
            // Exposure = frame duration (within the sensor's range); the ISO compensates for the change.
            var safeExp = targetFrameNs // exposure = 1 frame
            expRange?.let { safeExp = safeExp.coerceIn(it.lower, it.upper) }
            // Keeps ISO × exposure about constant: ISO 400 at 10 ms with a 40 ms target gives 400
            // × 10 / 40 = 100, then clamped to the sensor range.
            var safeIso = Math.round(isoValue.toDouble() * exposureNs / safeExp).toInt()
            isoRange?.let { safeIso = safeIso.coerceIn(it.lower, it.upper) }
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            // With AE off, the frame duration has to be set here, so the target frame rate is held
            // by this value.
            b.set(CaptureRequest.SENSOR_FRAME_DURATION, targetFrameNs)
            b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, safeExp)
            b.set(CaptureRequest.SENSOR_SENSITIVITY, safeIso)
            b.set(CaptureRequest.CONTROL_AWB_LOCK, true) // keep the gains AWB found
            manualActive = true
            try { s.setRepeatingRequest(b.build(), captureCb, camHandler) }
            catch (e: Exception) { camError = e.message }
        } else startRepeating(lock = true)
        // Runs in both branches, even if setRepeatingRequest failed, so measuring still begins.
        startMeasuring()
    }

    private fun startMeasuring() {
        engine.reset(); tracker.reset()
        // measureFromNs is on the elapsedRealtime base, the same as flash and beep times. Locking
        // at T counts only events after T + 1,000,000,000 ns.
        measureFromNs = SystemClock.elapsedRealtimeNanos() + 1_000_000_000L // +1s startup guard
    }

    /**
     * lock=false turns AE back on and clears manualActive. lock=true leaves AE_MODE as the builder
     * has it and only sets the AE and AWB locks.
     */
    private fun startRepeating(lock: Boolean) {
        val b = builder ?: return
        val s = session ?: return
        if (!lock) { b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON); manualActive = false }
        b.set(CaptureRequest.CONTROL_AE_LOCK, lock)
        b.set(CaptureRequest.CONTROL_AWB_LOCK, lock)
        try { s.setRepeatingRequest(b.build(), captureCb, camHandler) }
        catch (e: Exception) { camError = e.message }
    }

    /**
     * Runs on the camera thread for each frame the reader delivers.
     */
    private fun onImage(r: ImageReader) {
        // A failed or empty acquire skips the frame.
        val img = try { r.acquireNextImage() } catch (_: Exception) { null } ?: return
        try {
            // Frame timestamp on the boot-time base, either direct or shifted by monoToBoot.
            val boot = if (realtimeClock) img.timestamp else monoToBoot + img.timestamp
            val plane = img.planes[0]   // YUV_420_888: Y (luma)
            val buf = plane.buffer
            val rs = plane.rowStride
            val px = plane.pixelStride
            val w = img.width
            val h = img.height

            // Mean luma of the centre of the image (every second pixel).
            var sum = 0L; var cnt = 0
            // The central quarter in each dimension, taking every second row and column. For
            // 640×480: rows 180..299 give 60 rows, columns 240..399 give 80 columns, so 4800
            // samples.
            for (y in h * 3 / 8 until h * 5 / 8 step 2) {
                val row = y * rs
                for (x in w * 3 / 8 until w * 5 / 8 step 2) {
                    // Index is row × rowStride + column × pixelStride. The absolute get leaves the
                    // buffer position unchanged, and the mask reads the byte as 0..255.
                    sum += (buf.get(x * px + row).toInt() and 0xFF); cnt++
                }
            }
            val mean = sum.toDouble() / cnt
            brightness = mean

            // Measured frame rate (EMA), for display.
            if (lastTs != 0L) {
                val dt = boot - lastTs
                if (dt > 0) {
                    val f = 1e9 / dt
                    // The first sample is taken as is; after that it is a 95/5 blend. At 25.0 fps
                    // a new 30.0 gives 25.0 × 0.95 + 30.0 × 0.05 = 25.25.
                    measuredFps = if (measuredFps == 0.0) f else measuredFps * 0.95 + f * 0.05
                }
            }
            lastTs = boot

            // Falls back to the reported frame duration, then to 16,666,666 ns, when no exposure
            // has been reported yet.
            val expoNs = if (exposureNs > 0) exposureNs else if (frameDurNs > 0) frameDurNs else 16_666_666L
            // Frame time moved by half the rolling-shutter skew.
            val expoMid = boot + skewNs / 2
            // push returns a time only when it detects a flash; otherwise it returns null and
            // nothing is recorded.
            flash.push(FlashDetector.Frame(expoMid, expoNs, mean))?.let { t ->
                if (t > measureFromNs) {           // startup guard
                    engine.addVideo(t)
                    if (ntpMode) tracker.addFlash(t)
                }
            }

            // QR (NTP mode only): a copy of the Y plane, decoded on its own thread,
            // at most once per 150 ms.
            if (ntpMode && !qrBusy && boot - lastQrTry > 150_000_000L) {
                // qrBusy is set here and cleared only after decoding finishes on the qr thread, or
                // at once if there is no handler.
                lastQrTry = boot
                qrBusy = true
                // The copy is needed because the image is closed in the finally block below,
                // before decoding runs on the other thread.
                val y = ByteArray(w * h)
                // Copied row by row because rowStride can be larger than the width; only w bytes
                // of each row are taken, packed into a w × h array.
                for (rr in 0 until h) {
                    buf.position(rr * rs); buf.get(y, rr * w, w)
                }
                val qh = qrHandler
                if (qh != null) {
                    qh.post {
                        try {
                            // A successful decode and parse add the payload with the expoMid of
                            // the frame it came from.
                            Qr.decode(y, w, h)?.let { text ->
                                QrPayload.parse(text)?.let { tracker.addQr(expoMid, it) }
                            }
                        } finally { qrBusy = false }
                    }
                } else qrBusy = false
            }
        } finally { img.close() }
    }

    /**
     * Counting stops at once. Then, on the camera thread, auto exposure runs again, and 1.5 s
     * later lockExposure calls startMeasuring, which reopens counting one second after that.
     */
    private fun resetMeasurement() {
        measureFromNs = Long.MAX_VALUE
        engine.reset(); tracker.reset()
        // Re-lock: auto, then lock -> exposure and AWB adjust to the scene again.
        camHandler?.post { startRepeating(lock = false); camHandler?.postDelayed({ lockExposure() }, 1500) }
    }

    /** Stores the current median as the zero reference. */
    private fun setZero() {
        // Without stats, nothing is stored and the engine keeps its samples.
        val st = engine.stats() ?: return
        prefs.zeroMs = st.median
        // After the reset, new samples are shown minus the stored zero, so they read near zero if
        // nothing changed.
        engine.reset()               // do not mix before and after
    }

    /**
     * Runs on the main thread from each tick.
     */
    private fun render() {
        val zeroMs = prefs.zeroMs
        val frameMs = 1000.0 / fps
        val now = SystemClock.uptimeMillis()
        // A rise in either count since the last tick lights its dial marker for 250 ms.
        if (engine.videoCount > lastVideoCount) dial.flashUntil = now + 250
        if (engine.audioCount > lastAudioCount) dial.beepUntil = now + 250
        lastVideoCount = engine.videoCount; lastAudioCount = engine.audioCount

        dial.frameMs = frameMs
        dial.fpsLabel = Prefs.fpsLabel(fps)
        val st = engine.stats()
        if (st == null) {
            dial.targetMs = null; dial.lastMs = null
            // Before measureFromNs, which includes the Long.MAX_VALUE wait before locking, the
            // exposure message is shown; otherwise the aiming hint.
            statsText.text = if (started && SystemClock.elapsedRealtimeNanos() < measureFromNs)
                "Camera is setting its exposure…"
            else "Point the camera at the flash and let the microphone hear the beep"
        } else {
            // Dial: median and last measurement, relative to the zero reference.
            dial.targetMs = st.median - zeroMs
            // Example: median 42.0 ms with zero reference 40.0 shows +2.0.
            dial.lastMs = engine.lastOffsetMs?.let { it - zeroMs }
            statsText.text = String.format(
                "Median %+.1f · Min %+.1f · Max %+.1f · σ %.1f ms\n%d of %d measurements used%s",
                st.median - zeroMs, st.min - zeroMs, st.max - zeroMs, st.std,
                st.used, st.n, if (zeroMs != 0.0) String.format("  ·  zero ref %+.1f ms", zeroMs) else "")
        }
        dial.invalidate()
        // In NTP mode the absolute result is put above the relative stats.
        if (ntpMode) statsText.text = "${absoluteText()}\n${statsText.text}"

        val m = mic
        info.text = buildString {
            camError?.let { append("⚠ $it\n") }
            m?.error?.let { append("⚠ $it\n") }
            // The hardware fps is 1e9 / hwMinNs, e.g. 33,333,333 ns gives 30.0 fps.
            val c = camChoice
            if (c == null) append("Camera: starting…\n")
            else append(String.format("Camera: hardware max %.1f fps → uses %.1f fps%s, measured %.1f fps\n",
                1e9 / c.hwMinNs, c.fps,
                if (c.flickerSafe) " (flicker-free at 50 Hz)" else "", measuredFps))
            append("Clock: ${if (realtimeClock) "REALTIME (shared with audio) ✓" else "UNKNOWN (converted, less exact)"}")
            append("\nExposure: ${if (manualActive) "manual = 1 frame ✓" else if (manualOk) "auto (switching…)" else "auto-locked (no manual control)"}")
            append(String.format(" · %.1f ms · ISO $isoValue · skew %.1f ms\n", exposureNs / 1e6, skewNs / 1e6))
            append(String.format("Flash box: brightness %.0f · contrast %.0f\n", brightness, flash.contrast))
            append("Mic: ${m?.sourceName ?: "-"} · timestamp ${if (m?.timestampOk == true) "OK ✓" else "estimated"}")
            val det = m?.detector
            append(String.format(" · level %.0f dBFS · match %.2f\n", det?.levelDb ?: -120.0, det?.lastQuality ?: 0.0))
            append("Flashes ${engine.videoCount} · beeps ${engine.audioCount} · unmatched ${engine.unmatched}")
            append(String.format(" · distance %.1f m (−%.1f ms)\n", prefs.distanceM, distNs / 1e6))
            append("Camera ranges: $rangesText")
            // The NTP line appears only in NTP mode and only while the client exists.
            if (ntpMode) ntp?.let { append("\nNTP ${prefs.ntpServer}: ${if (it.synced) String.format("±%.1f ms", it.uncertaintyNs / 1e6) else "not synced"}${it.error?.let { e -> " · $e" } ?: ""} · QR read ${tracker.qrCount}×") }
        }
    }

    /**
     * Builds the absolute-delay line; nothing is computed here except the combined uncertainty.
     */
    private fun absoluteText(): String {
        val n = ntp
        // Until the NTP client exists and reports synced, only a waiting message and any client
        // error are shown.
        if (n == null || !n.synced) {
            val unc = n?.error?.let { "\n$it" } ?: ""
            return "Absolute delay: waiting for NTP (${prefs.ntpServer})…$unc"
        }
        val p = tracker.lastPayload
        // A QR counts as seen for 3 s after the last read.
        val haveQr = p != null && (SystemClock.elapsedRealtimeNanos() - tracker.lastQrNs) < 3_000_000_000L
        // Medians come from the tracker, which tick feeds only after NTP has synced.
        val vs = tracker.videoStats()
        val au = tracker.audioStats()
        // Total uncertainty = NTP + the uncertainty carried in the QR.
        val unc = n.uncertaintyNs / 1e6 + (p?.uncertUs ?: 0L) / 1000.0
        // Example uncertainty: NTP 2,000,000 ns gives 2.0, plus a QR value of 500 µs gives 0.5,
        // for ±2.5 ms.
        val main = when {
            vs == null -> "Absolute delay: " +
                (if (haveQr) "QR ✓, waiting for flashes…" else "keep the QR code in view")
            else -> "VIDEO ${String.format("%,.1f", vs.median)} ms" +
                "   ·   AUDIO ${au?.let { "${String.format("%,.1f", it.median)} ms" } ?: "—"}" +
                "   (±${String.format("%.1f", unc)} ms NTP)"
        }
        // A note is added when flashes have results but no QR was read in the last 3 s.
        return main + (if (!haveQr && vs != null) "  · QR not seen" else "")
    }
}
