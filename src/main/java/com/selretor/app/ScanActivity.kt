package com.selretor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.widget.TextView
import android.widget.LinearLayout
import com.selretor.app.core.LicenseKey
import com.selretor.app.core.Qr

/**
 * Reads a license QR code with the back camera. The first code that holds a license key ends the
 * screen with RESULT_OK and the key in the "key" extra. Camera frames arrive on the "scan" thread.
 */
class ScanActivity : Activity() {
    private lateinit var texture: TextureView
    private lateinit var status: TextView
    private var camThread: HandlerThread? = null
    private var camHandler: Handler? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var asked = false
    @Volatile private var found = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(0xFF0E1116.toInt())
        texture = TextureView(this)
        status = Ui.text(this, "Point the camera at the license QR code", 15f, 0xFFE6E9EE.toInt())
        val root = Ui.vbox(this, 16)
        root.addView(texture, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(Ui.gap(this, 12))
        root.addView(status)
        root.addView(Ui.gap(this, 12))
        root.addView(Ui.button(this, "Cancel", 0xFF1A1F27.toInt()) { finish() }, Ui.matchWrap())
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) start()
        else if (!asked) { asked = true; requestPermissions(arrayOf(Manifest.permission.CAMERA), 1) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) start()
        else status.text = "Camera permission is needed to scan."
    }

    override fun onPause() {
        super.onPause()
        stop()
    }

    private fun start() {
        if (camThread != null) return
        camThread = HandlerThread("scan").also { it.start() }
        camHandler = Handler(camThread!!.looper)
        if (texture.isAvailable) openCamera()
        else texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) = openCamera()
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
    }

    private fun stop() {
        try { session?.close() } catch (_: Exception) {}
        try { device?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        previewSurface?.release(); previewSurface = null
        session = null; device = null; reader = null
        camThread?.quitSafely(); camThread = null; camHandler = null
    }

    /** Opens the back camera (or the first one) with a preview and a YUV reader, as MeterActivity does. */
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        if (camThread == null) return
        try {
            val mgr = getSystemService(CameraManager::class.java)
            val camId = mgr.cameraIdList.firstOrNull {
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: mgr.cameraIdList.first()
            val map = mgr.getCameraCharacteristics(camId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // The smallest size at least 640 wide, up to 1280, is enough for a QR code.
            val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)
            val size = sizes.filter { it.width in 640..1280 }.minByOrNull { it.width * it.height } ?: sizes.first()
            val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            r.setOnImageAvailableListener({ onImage(it) }, camHandler)
            reader = r
            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    device = d
                    // Opened after stop(): closed at once, so the camera is not held.
                    if (reader !== r) return d.close()
                    val st = texture.surfaceTexture ?: return
                    st.setDefaultBufferSize(size.width, size.height)
                    val preview = Surface(st).also { previewSurface = it }
                    d.createCaptureSession(listOf(preview, r.surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) {
                            session = s
                            val b = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                            b.addTarget(preview); b.addTarget(r.surface)
                            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                            try { s.setRepeatingRequest(b.build(), null, camHandler) }
                            catch (e: Exception) { showError("Camera: ${e.message}") }
                        }
                        override fun onConfigureFailed(s: CameraCaptureSession) { showError("Camera session failed") }
                    }, camHandler)
                }
                override fun onDisconnected(d: CameraDevice) { d.close() }
                override fun onError(d: CameraDevice, e: Int) { showError("Camera error $e"); d.close() }
            }, camHandler)
        } catch (e: Exception) { showError("Camera: ${e.message}") }
    }

    private fun showError(msg: String) = runOnUiThread { status.text = msg }

    private fun onImage(r: ImageReader) {
        val img = try { r.acquireLatestImage() } catch (_: Exception) { null } ?: return
        val y: ByteArray; val w = img.width; val h = img.height
        try {
            // The Y plane of YUV_420_888 has a pixel stride of 1; row padding is dropped.
            val plane = img.planes[0]
            y = ByteArray(w * h)
            for (row in 0 until h) { plane.buffer.position(row * plane.rowStride); plane.buffer.get(y, row * w, w) }
        } finally { img.close() }
        onLuma(y, w, h)
    }

    /** Decodes one frame's luma; the first license key found is returned to the caller. */
    private fun onLuma(y: ByteArray, w: Int, h: Int) {
        if (found) return
        val key = Qr.decode(y, w, h)?.let { LicenseKey.fromQr(it) } ?: return
        found = true
        runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra("key", key))
            finish()
        }
    }
}
