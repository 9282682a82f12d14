/*
 * Test code: the devices Robolectric does not run, as the app's timing jobs need them. A clock
 * that moves with this machine's (with RealSystemClock.java), a speaker that plays what an
 * AudioTrack is given at 48 kHz, a microphone that records the room (the speakers and what a test
 * plays), a camera that films a scene a test draws, and the generator's display; HostTest runs a
 * test on them.
 */
package com.selretor.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Choreographer
import android.view.TextureView
import android.widget.EditText
import android.widget.Switch
import com.google.zxing.common.BitMatrix
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

private const val RATE = 48_000
private fun nsOf(frames: Long) = frames * 1_000_000_000L / RATE

/**
 * Moves Robolectric's own clock (uptime: loopers, Choreographer) along with this machine's
 * monotonic clock, in whole milliseconds, the steps in which a waiting looper counts it down.
 */
class RunningClock : AutoCloseable {
    @Volatile private var on = true
    private val thread = Thread {
        while (on) {
            val behindMs = (System.nanoTime() - ShadowSystem.nanoTime()) / 1_000_000
            if (behindMs > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behindMs))
            LockSupport.parkNanos(250_000)
        }
    }.apply { isDaemon = true; start() }

    override fun close() { on = false; thread.join() }
}

/** An AudioTrack's output device: plays the floats it is given in real time, and keeps them with the time each plays. */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    private var firstNs = 0L
    private var written = 0L

    @Implementation
    protected fun native_write_float(data: FloatArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
        if (firstNs == 0L) firstNs = System.nanoTime() + LATENCY_NS
        synchronized(played) { played.add(Block(firstNs + nsOf(written), data.copyOfRange(off, off + size))) }
        written += size
        // A blocking write returns once the buffer ahead of the play head has room again.
        while (blocking && System.nanoTime() < firstNs + nsOf(written - BUFFER)) LockSupport.parkNanos(500_000)
        return size
    }

    /** The frame playing now and when it left the speaker; none before the first one has. */
    @Implementation
    protected fun native_get_timestamp(out: LongArray): Int {
        val now = System.nanoTime()
        if (firstNs == 0L || now < firstNs) return AudioTrack.ERROR
        out[0] = minOf(written, (now - firstNs) * RATE / 1_000_000_000L)
        out[1] = firstNs + nsOf(out[0])
        return AudioTrack.SUCCESS
    }

    class Block(val startNs: Long, val samples: FloatArray)

    companion object {
        private const val BUFFER = 960L                 // 20 ms
        private const val LATENCY_NS = 20_000_000L
        /** What the speakers have played, in order. */
        val played = ArrayList<Block>()

        /** The speakers' sound at a time on the monotonic clock. */
        fun soundAt(t: Long): Float = synchronized(played) {
            val b = played.lastOrNull { it.startNs <= t } ?: return 0f
            b.samples.getOrElse(((t - b.startNs) * RATE / 1_000_000_000L).toInt()) { 0f }
        }
    }
}

/** The microphone: records the room in real time at 48 kHz, with timestamps. */
@Implements(AudioRecord::class)
class Microphone {
    private var firstNs = 0L
    private var read = 0L

    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int { firstNs = System.nanoTime(); read = 0; return 0 }

    @Implementation
    protected fun native_read_in_float_array(buf: FloatArray, off: Int, size: Int, blocking: Boolean): Int {
        while (System.nanoTime() < firstNs + nsOf(read + size)) LockSupport.parkNanos(500_000)
        for (i in 0 until size) {
            val t = firstNs + nsOf(read + i)
            buf[off + i] = room(t) + Speaker.soundAt(t)
        }
        read += size
        return size
    }

    @Implementation
    protected fun native_get_timestamp(ts: AudioTimestamp, timebase: Int): Int {
        ts.framePosition = read; ts.nanoTime = firstNs + nsOf(read)
        return AudioRecord.SUCCESS
    }

    companion object {
        /** What a test plays into the room, by time on the monotonic clock. */
        @Volatile var room: (Long) -> Float = { 0f }

        @JvmStatic @Implementation
        protected fun native_get_min_buff_size(rate: Int, channels: Int, format: Int) = 3840
    }
}

/**
 * The camera's side of the app's ImageReaders: a frame the camera has taken reaches the reader's
 * listener, and acquiring an image takes the oldest waiting frame.
 */
@Implements(ImageReader::class)
class CameraReader : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val frames = ConcurrentLinkedQueue<Image>()
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null

    @Implementation
    protected fun setOnImageAvailableListener(l: ImageReader.OnImageAvailableListener?, h: Handler?) {
        listener = l; handler = h
        if (l != null) readers.add(this) else readers.remove(this)
    }

    @Implementation
    protected fun acquireNextImage(): Image? = frames.poll()

    @Implementation
    protected fun acquireLatestImage(): Image? { var last: Image? = null; while (true) last = frames.poll() ?: return last }

    @Implementation
    override fun close() { readers.remove(this); super.close() }

    private fun deliver(f: Image) {
        val l = listener ?: return
        frames.add(f)
        handler?.post { l.onImageAvailable(reader) }
    }

    /** A YUV_420_888 frame whose luma plane is [luma], taken at [timestampNs] on the boot clock. */
    class Frame(private val w: Int, private val h: Int, private val timestampNs: Long, luma: ByteArray) : Image() {
        private val plane = object : Plane() {
            private val buffer = ByteBuffer.wrap(luma)    // one buffer, as Android's plane gives
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = timestampNs
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf<Plane>(plane)
        override fun close() {}
    }

    companion object {
        private val readers = CopyOnWriteArrayList<CameraReader>()

        /** A camera as the app's code reads it: facing, timestamps on the boot clock, YUV at [w]×[h] and a 1280×720 preview, up to 60 fps. */
        fun install(facing: Int, w: Int, h: Int) {
            val yuv = ImageFormat.YUV_420_888
            val preview = 0x22    // IMPLEMENTATION_DEFINED, the format of a SurfaceTexture output
            val map = StreamConfigurationMap(
                arrayOf(StreamConfiguration(yuv, w, h, false), StreamConfiguration(preview, 1280, 720, false)),
                arrayOf(StreamConfigurationDuration(yuv, w, h, FRAME_NS), StreamConfigurationDuration(preview, 1280, 720, FRAME_NS)),
                arrayOf(StreamConfigurationDuration(yuv, w, h, 0), StreamConfigurationDuration(preview, 1280, 720, 0)),
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false)
            val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(ch).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            shadowOf(ch).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            val mgr = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
            shadowOf(mgr).addCamera(facing.toString(), ch)
        }

        const val FRAME_NS = 16_666_667L

        /**
         * Films [scene] (luma of a [w]×[h] frame at a boot-clock time) at 60 fps until closed: each
         * pixel is the scene averaged over the frame's exposure, which lasts the whole frame. A
         * scene that stays the same array through an exposure is taken as it is.
         */
        fun film(w: Int, h: Int, scene: (Long) -> ByteArray): AutoCloseable {
            val on = AtomicBoolean(true)
            val thread = Thread {
                var t = System.nanoTime()
                while (on.get()) {
                    while (System.nanoTime() < t + FRAME_NS) LockSupport.parkNanos(500_000)
                    val shots = (0 until 4).map { scene(t + FRAME_NS * (2 * it + 1) / 8) }
                    val luma = if (shots.all { it === shots[0] }) shots[0] else ByteArray(w * h) { i ->
                        ((shots[0][i].toInt() and 0xFF) + (shots[1][i].toInt() and 0xFF) +
                            (shots[2][i].toInt() and 0xFF) + (shots[3][i].toInt() and 0xFF)).shr(2).toByte()
                    }
                    for (r in readers) r.deliver(Frame(w, h, t, luma))
                    t += FRAME_NS
                }
            }.apply { isDaemon = true; start() }
            return AutoCloseable { on.set(false); thread.join() }
        }
    }
}

/** The generator's display: each frame as it shows it, recorded after the app has drawn it. */
class GenScreen(private val view: GenView) : AutoCloseable {
    class Shown(val frameNs: Long, val white: Boolean, val phase: Double?, val tc: String, val qr: BitMatrix?)
    val frames = CopyOnWriteArrayList<Shown>()
    private val record = object : Choreographer.FrameCallback {
        override fun doFrame(frameNs: Long) {
            frames.add(Shown(frameNs, view.white, view.phase, view.tc, view.qr))
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    init { Choreographer.getInstance().postFrameCallback(record) }

    override fun close() = Choreographer.getInstance().removeFrameCallback(record)

    /** The first frame of each flash. */
    fun flashes() = frames.zipWithNext().filter { (a, b) -> b.white && !a.white }.map { it.second }

    /** Whether the screen was lit at a time on the monotonic clock; it lights on the frame itself. */
    fun litAt(t: Long) = frames.lastOrNull { it.frameNs <= t }?.white ?: false
}

/** Starts a camera screen. Robolectric draws no hardware layers, so its preview gets a surface here, as the display would give it. */
fun <A : Activity> ActivityController<A>.startWithPreview(): A {
    create().get().all().filterIsInstance<TextureView>().single().setSurfaceTexture(SurfaceTexture(false))
    return start().postCreate(null).resume().visible().get()
}

/**
 * Starts a camera screen, gives it its preview while its camera thread [thread] is busy, pauses
 * it while the camera is still opening and closes it; returns the camera that then opened (the
 * last one Robolectric's camera manager opened).
 */
fun <A : Activity> ActivityController<A>.pausedWhileOpening(thread: String): CameraDevice {
    val threads = { Thread.getAllStackTraces().keys.filter { it.name == thread }.toSet() }
    val before = threads()
    setup()
    val gate = CountDownLatch(1)
    Handler(((threads() - before).single() as HandlerThread).looper).post { gate.await() }
    get().all().filterIsInstance<TextureView>().single().run {
        setSurfaceTexture(SurfaceTexture(false))
        surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture!!, 1280, 720)
    }
    pause(); gate.countDown(); Thread.sleep(300)
    stop().destroy()
    return ReflectionHelpers.getStaticField(ShadowCameraManager::class.java, "lastDevice")
}

/**
 * Refuses the permissions a screen asked for, in a device's order: the screen pauses under the
 * permission dialog, gets the answer and resumes. It asks no more, and has time to redraw.
 */
fun refuse(screen: ActivityController<out Activity>) {
    val asked = shadowOf(screen.get()).lastRequestedPermission
    screen.pause().get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    screen.resume(); Thread.sleep(600); idle()
    assertSame("asked once", asked, shadowOf(screen.get()).lastRequestedPermission)
}

/**
 * A test on these devices, with the NTP server setting on this machine: it starts screens from
 * the home screen, and closes them at its end so that they stop their threads.
 */
@Config(shadows = [RealSystemClock::class, Speaker::class, Microphone::class, CameraReader::class])
abstract class HostTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val prefs = Prefs(app)
    private lateinit var clock: RunningClock
    private val screens = ArrayList<ActivityController<*>>()
    private val devices = ArrayList<AutoCloseable>()

    @Before
    fun startDevices() {
        synchronized(Speaker.played) { Speaker.played.clear() }
        Microphone.room = { 0f }
        clock = RunningClock()
    }

    @After
    fun stopDevices() {
        screens.forEach { it.pause().stop().destroy() }
        devices.forEach { it.close() }
        // The frame already scheduled runs, so that the next test's Choreographer has none pending.
        repeat(3) { Thread.sleep(20); idle() }
        clock.close()
    }

    protected fun <A : Activity> screen(cls: Class<A>, intent: Intent): ActivityController<A> =
        Robolectric.buildActivity(cls, intent).also { screens.add(it) }

    /** Starts the meter with its preview. */
    protected fun meter(intent: Intent): MeterActivity = screen(MeterActivity::class.java, intent).startWithPreview()

    /** A camera, display or other device that stops at the test's end. */
    protected fun <D : AutoCloseable> device(d: D): D = d.also { devices.add(it) }

    /** Taps a home screen button, the NTP switch set as given (and "Start" in its dialog), and returns what it starts. */
    protected fun fromHome(button: String, ntpSwitch: Boolean = false, confirm: Boolean = false): Intent {
        LicenseStub.use(app)
        prefs.disclaimerSeen = true
        val home = screen(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        (home.control("NTP server") as EditText).setText("127.0.0.1")
        if (ntpSwitch) home.all().filterIsInstance<Switch>().single().isChecked = true
        home.button(button).performClick(); idle()
        if (confirm) ShadowAlertDialog.getLatestAlertDialog().let { dialog ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            until("the dialog's button acts") { !dialog.isShowing }    // after the dialog's first frame
        }
        return shadowOf(home).nextStartedActivity
    }
}
