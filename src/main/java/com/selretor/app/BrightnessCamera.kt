/*
 * Opens the camera with the requested lens facing, streams small YUV frames into an ImageReader
 * and passes each frame to onFrame as a boot-clock timestamp, an exposure time and the mean of
 * sampled luma. Camera callbacks, image delivery and the delayed switch to fixed exposure all run
 * on one HandlerThread created by start. Capture results from the repeating request update the
 * volatile skew, exposure and ISO fields. manual reads them to fix exposure at one frame duration
 * while keeping brightness, and onImage reads them to build timestamps. stop releases the session,
 * device and reader, then ends the thread.
 */
package com.selretor.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.util.Size

import com.selretor.app.core.CameraTiming

/** Camera brightness sampling with manual exposure. */
class BrightnessCamera(private val ctx: Context, private val facing: Int, private val onFrame: (Long, Long, Double) -> Unit) {
    /**
     * Status text, rewritten by manual() once exposure has been fixed or locked.
     */
    @Volatile var info: String = "front camera starting"
        private set
    /**
     * Last failure message from setup, camera callbacks or setRepeatingRequest; null if none
     * occurred.
     */
    @Volatile var error: String? = null
        private set
    private var handler: Handler? = null
    private var thread: HandlerThread? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var builder: CaptureRequest.Builder? = null

    /**
     * True when sensor timestamps already use the boot clock, so onImage passes them on unchanged.
     */
    @Volatile private var realtime = false
    /**
     * Sampled once in start(), so any later drift between the two clocks is not followed.
     */
    @Volatile private var monoToBoot: Long = 0   // boot = mono + this (non-realtime sources)
    /**
     * Rolling shutter skew from the latest capture result; onImage adds half of it to move the
     * timestamp to the middle row.
     */
    @Volatile private var skewNs: Long = 0
    /**
     * Exposure and ISO come from the latest capture result and stay 0 until one reports them,
     * which makes manual() fall back to locking auto exposure.
     */
    @Volatile private var exposureNs: Long = 0
    @Volatile private var isoValue: Int = 0

    private var expRange: Range<Long>? = null
    private var isoRange: Range<Int>? = null
    private var manualOk = false
    /**
     * Frame duration picked by CameraTiming; 20 ms until start() sets it.
     */
    private var targetFrameNs = 20_000_000L

    @SuppressLint("MissingPermission")
    fun start() {
        // The thread must exist before the reader listener and the camera callbacks are registered
        // on its handler.
        thread = HandlerThread("cal-cam").apply { start() }
        handler = Handler(thread!!.looper)
        try {
            val mgr = ctx.getSystemService(CameraManager::class.java)
            val id = mgr.cameraIdList.firstOrNull {
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
            } ?: run { error = "No front camera"; return }
            val ch = mgr.getCameraCharacteristics(id)
            realtime = ch.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ==
                    CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
            // Offset from the monotonic clock to the boot clock: boot 5_000 ns and nanoTime 3_000
            // ns give 2_000, which is added to non-realtime timestamps.
            monoToBoot = SystemClock.elapsedRealtimeNanos() - System.nanoTime()
            // Prefers the highest upper fps, then the highest lower: [30,30] scores 30_030 and
            // beats [15,30] at 30_015.
            val fps = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.maxByOrNull { it.upper * 1000 + it.lower }
            val caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: intArrayOf()
            manualOk = caps.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
            expRange = ch.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            isoRange = ch.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)
            // Smallest YUV size at least 320x240 and at most 1280 wide, to keep per-frame work
            // low; 640x480 if none fits.
            val size = sizes.filter { it.width >= 320 && it.height >= 240 && it.width <= 1280 }
                .minByOrNull { it.width * it.height } ?: Size(640, 480)
            // Falls back to one frame at the top fps (30 if none is known) when no minimum is
            // reported: 30 fps gives 33_333_333 ns.
            val minFrame = map.getOutputMinFrameDuration(ImageFormat.YUV_420_888, size)
                .takeIf { it > 0 } ?: (1_000_000_000L / (fps?.upper ?: 30))
            val maxFrame = ch.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION) ?: Long.MAX_VALUE
            targetFrameNs = CameraTiming.choose(minFrame, maxFrame).frameNs
            // Holds up to 6 images; onImage closes each one, so the queue does not fill.
            reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 6)
                .apply { setOnImageAvailableListener({ onImage(it) }, handler) }

            mgr.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    device = d
                    // The reader is null if stop() ran before the camera opened; the camera is then closed.
                    val rd = reader ?: return d.close()
                    d.createCaptureSession(listOf(rd.surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) {
                            session = s
                            // Stored in builder so that manual() and repeat() can change and
                            // resend it.
                            val req = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                                addTarget(rd.surface)
                                if (fps != null) set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps)
                            }
                            builder = req
                            // Streams with AE and AWB unlocked so auto exposure settles and
                            // capture results fill exposureNs and isoValue.
                            repeat(false)
                            // once AE has had a moment, switch to manual or locked exposure
                            handler?.postDelayed({ manual() }, 1200)
                        }
                        override fun onConfigureFailed(s: CameraCaptureSession) {
                            error = "Camera session failed"
                        }
                    }, handler)
                }
                // Only closes the device; no error is set.
                override fun onDisconnected(d: CameraDevice) { d.close() }
                override fun onError(d: CameraDevice, e: Int) { error = "Camera error $e"; d.close() }
            }, handler)
        } catch (e: Exception) {
            error = "Camera: ${e.message}"
        }
    }

    private fun manual() {
        val b = builder ?: return
        val fps = 1_000_000_000.0 / targetFrameNs
        // Without manual sensor control, or before any exposure reading, it locks AE and AWB at
        // their current values instead.
        if (!manualOk || exposureNs <= 0 || isoValue <= 0) {
            info = "front camera %.0f fps, exposure auto-locked %.1f ms".format(fps, exposureNs / 1e6)
            repeat(true)
            return
        }
        // Exposure spans the whole frame duration, clamped to the sensor range, and ISO scales
        // inversely to keep exposure times ISO constant: 10 ms at ISO 400 with a 20 ms frame gives
        // ISO 200.
        var exp = targetFrameNs
        expRange?.let { exp = exp.coerceIn(it.lower, it.upper) }
        var iso = Math.round(isoValue.toDouble() * exposureNs / exp).toInt()
        isoRange?.let { iso = iso.coerceIn(it.lower, it.upper) }
        // With AE off, the sensor uses the frame duration, exposure and sensitivity set below.
        b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
        b.set(CaptureRequest.SENSOR_FRAME_DURATION, targetFrameNs)
        b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exp)
        b.set(CaptureRequest.SENSOR_SENSITIVITY, iso)
        b.set(CaptureRequest.CONTROL_AWB_LOCK, true)
        info = "front camera %.0f fps, exposure manual %.1f ms, ISO %d".format(fps, exp / 1e6, iso)
        // null leaves the lock keys untouched, so the AWB lock set above stays in place.
        repeat(null)
    }

    /**
     * Does nothing until onConfigured has stored builder. In each capture result, a missing
     * exposure or ISO keeps the previous value, while a missing skew resets it to 0.
     */
    private fun repeat(lock: Boolean?) {
        val b = builder ?: return
        if (lock != null) {
            b.set(CaptureRequest.CONTROL_AE_LOCK, lock)
            b.set(CaptureRequest.CONTROL_AWB_LOCK, lock)
        }
        try {
            session?.setRepeatingRequest(b.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, res: TotalCaptureResult) {
                    skewNs = res.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW) ?: 0
                    res.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { exposureNs = it }
                    res.get(CaptureResult.SENSOR_SENSITIVITY)?.let { isoValue = it }
                }
            }, handler)
        } catch (e: Exception) { error = e.message }
    }

    private fun onImage(r: ImageReader) {
        // Returns quietly if no image is ready or acquiring one throws.
        val img = try { r.acquireNextImage() } catch (e: Exception) { null } ?: return
        try {
            val y = img.planes[0]
            val buf = y.buffer
            val rs = y.rowStride
            val ps = y.pixelStride
            var sum = 0L
            var cnt = 0
            // Samples every 6th pixel of every 6th row of the Y plane: at 640x480 that is 107 × 80
            // = 8_560 samples.
            val step = 6
            var py = 0
            while (py < img.height) {
                val row = py * rs
                var px = 0
                while (px < img.width) {
                    // Offsets use rowStride and pixelStride because rows may be padded; masking
                    // reads the byte as luma 0..255.
                    sum += buf.get(row + px * ps).toInt() and 0xFF
                    cnt++
                    px += step
                }
                py += step
            }
            val boot = if (realtime) img.timestamp else img.timestamp + monoToBoot
            // Assumes 1/60 s until a capture result has reported an exposure.
            val exp = if (exposureNs > 0) exposureNs else 16_666_666L
            onFrame(boot + skewNs / 2, exp, sum.toDouble() / cnt)
        } finally {
            // Closing in finally returns the buffer to the reader even if onFrame throws.
            img.close()
        }
    }

    fun stop() {
        // Each close ignores failures, so a later step still runs; quitSafely lets messages
        // already due on the handler finish first.
        try { session?.close() } catch (_: Exception) {}
        try { device?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        session = null; device = null; reader = null
        thread?.quitSafely(); thread = null; handler = null
    }
}
