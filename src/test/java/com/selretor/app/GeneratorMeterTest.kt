package com.selretor.app

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.selretor.app.core.Signals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Jobs 11, 12, 14 and 15: the generator, its sync and mirror calibration, and the meter. */
@RunWith(RobolectricTestRunner::class)
class GeneratorMeterTest : HostTest() {
    private val beep by lazy { Signals.template(prefs.signal) }

    @Before
    fun frames() = ShadowChoreographer.setPaused(true)

    /** Another device's beeps: [count] of them, [periodNs] apart from [firstNs], as the microphone hears them. */
    private fun beeps(count: Int, periodNs: Long, firstNs: Long): (Long) -> Float = { t ->
        val k = Math.floorDiv(t - firstNs, periodNs)
        if (k in 0 until count) beep.getOrElse(((t - firstNs - k * periodNs) * 48_000 / 1_000_000_000L).toInt()) { 0f } * 0.5f else 0f
    }

    private fun GeneratorActivity.status() = all().filterIsInstance<TextView>().first { it !is Button && it.text.contains(" fps · every ") }

    @Test
    fun generatorFlashesOnItsGridAndPlaysTheSignalWithEachFlash() {
        val gen = screen(GeneratorActivity::class.java, fromHome("▶  Generator")).setup().get()
        val view = gen.all().filterIsInstance<GenView>().single()
        val screen = device(GenScreen(view))
        until("three flashes", 10) { screen.flashes().size >= 3 }
        val flashes = screen.flashes().take(3)
        for ((a, b) in flashes.zipWithNext()) assertEquals(1000.0, (b.frameNs - a.frameNs) / 1e6, 35.0)
        until("the status line counts them") { Regex("flashes [3-9]").containsMatchIn(gen.status().text) }
        // Each flash's beep: the template, from where the speaker played it, 2.5 frames after the flash frame.
        val blocks = synchronized(Speaker.played) { Speaker.played.toList() }
        val played = blocks.flatMap { it.samples.asList() }
        for (f in flashes) {
            val from = ((f.frameNs - blocks[0].startNs) * 48_000 / 1_000_000_000L).toInt()
            val start = (from until played.size).first { played[it] != 0f } - 1    // the template begins at 0
            for (i in beep.indices) assertEquals(beep[i] * 0.8f, played[start + i], 1e-6f)
            val beepNs = blocks[0].startNs + start * 1_000_000_000L / 48_000
            assertEquals(2.5e3 / 60, (beepNs - f.frameNs) / 1e6, 20.0)
        }
        val shown = screen.frames.filter { it.frameNs > flashes[0].frameNs }
        assertNotEquals(shown.first().phase, shown.last().phase)
        assertTrue(shown.last().tc > shown.first().tc)
        val panel = gen.status().parent as View
        view.performClick()
        assertEquals(View.GONE, panel.visibility)
        view.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun syncToOtherDeviceLocksOnARegularGridAndExplainsTooFewBeeps() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val gen = screen(GeneratorActivity::class.java, fromHome("▶  Generator")).setup().get()
        Microphone.room = beeps(3, 1_000_000_000L, System.nanoTime() + 300_000_000L)
        gen.button("Sync to other device").performClick()
        until("the time-out", 25) { gen.status().text.contains("No beeps heard") }
        assertTrue(gen.status().text.contains("No beeps heard (3)."))
        // The other device's clock runs 100 ppm slow: its beeps come 1.0001 s apart.
        Microphone.room = beeps(30, 1_000_100_000L, System.nanoTime() + 300_000_000L)
        gen.button("Sync to other device").performClick()
        until("locked", 20) { gen.status().text.contains("Locked to other device") }
        val ppm = Regex("clock diff ([+-]\\d+) ppm").find(gen.status().text)!!.groupValues[1].toDouble()
        assertEquals(100.0, ppm, 3.0)
    }

    @Test
    fun mirrorCalibrationSubtractsTheMedianFromTheTrimOrSaysWhyItFailed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        prefs.genTrimMs = 2.0
        val intent = fromHome("⟲  Calibrate (mirror)", confirm = true)
        assertTrue(intent.getBooleanExtra("calibrate", false))
        val gen = screen(GeneratorActivity::class.java, intent).setup().get()
        until("no front camera") { gen.status().text.contains("Calibration failed: No front camera") }
        // The front camera sees the screen in a mirror; the microphone hears the speaker (Host.kt).
        CameraReader.install(CameraCharacteristics.LENS_FACING_FRONT, 640, 480)
        val screen = device(GenScreen(gen.all().filterIsInstance<GenView>().single()))
        val (lit, dark) = ByteArray(640 * 480) { -1 } to ByteArray(640 * 480)
        device(CameraReader.film(640, 480) { t -> if (screen.litAt(t)) lit else dark })
        gen.button("Repeat calibration").performClick()
        until("15 pairs", 40) { gen.status().text.contains("Calibration done.") }
        val median = Regex("Screen vs. sound was ([+-][\\d.]+) ms").find(gen.status().text)!!.groupValues[1].toDouble()
        // This display lights on the frame itself, and the beep plays 2.5 frames plus the trim later.
        assertEquals(2.5e3 / 60 + 2.0, median, 5.0)
        assertEquals(2.0 - median, prefs.genTrimMs, 0.051)
        assertTrue(gen.status().text.contains("Generator trim +2.0 → %+.1f ms (saved).".format(2.0 - median)))
    }

    @Test
    fun meterPairsFlashesWithBeepsAndKeepsItsZero() {
        val denied = screen(MeterActivity::class.java, fromHome("◉  Meter")).setup()
        refuse(denied)
        assertTrue(denied.get().all().any { it is TextView && it.text == "Camera and microphone permission are needed." })

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        CameraReader.install(CameraCharacteristics.LENS_FACING_BACK, 640, 480)
        // Paused while its camera is still opening: the camera it then opens is closed, not held.
        val opened = Robolectric.buildActivity(MeterActivity::class.java, fromHome("◉  Meter")).pausedWhileOpening("cam")
        assertThrows(IllegalStateException::class.java) { opened.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }

        val meter = meter(fromHome("◉  Meter"))
        // A generator whose beep comes 40 ms after its flash, every second.
        val first = System.nanoTime()
        val (lit, dark) = ByteArray(640 * 480) { -1 } to ByteArray(640 * 480)
        device(CameraReader.film(640, 480) { t -> if (Math.floorMod(t - first, 1_000_000_000L) < 80_000_000L) lit else dark })
        Microphone.room = beeps(100, 1_000_000_000L, first + 40_000_000L)
        val stats = meter.all().filterIsInstance<TextView>().first { it.text == "Camera is setting its exposure…" }
        until("three pairs", 20) { Regex("\\n[3-9] of [3-9] measurements used").containsMatchIn(stats.text) }
        val median = Regex("Median ([+-][\\d.]+)").find(stats.text)!!.groupValues[1].toDouble()
        assertEquals(40.0, median, 3.0)
        assertEquals(median, meter.all().filterIsInstance<OffsetDial>().single().targetMs!!, 0.05)
        meter.button("Details").performClick()
        val details = meter.all().filterIsInstance<TextView>().single { it.text.startsWith("Camera: hardware max") }
        assertEquals(View.VISIBLE, details.visibility)
        for (line in listOf("\nClock: REALTIME", "\nMic: VOICE_RECOGNITION · timestamp OK", "\nFlashes "))
            assertTrue(line, details.text.contains(line))
        meter.button("Set zero").performClick()
        assertEquals(median, prefs.zeroMs, 0.05)
        meter.button("Clear zero").performClick()
        assertEquals(0.0, prefs.zeroMs, 0.0)
        meter.button("Reset").performClick()
        until("started over") { stats.text == "Camera is setting its exposure…" }
    }
}
