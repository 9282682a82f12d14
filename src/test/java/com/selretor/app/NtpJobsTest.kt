/*
 * Checks the screens that run on NTP time against this machine's own clock, which serves the NTP
 * time they sync to. Each test opens a screen from the home screen with HostTest's helpers, feeds
 * it camera frames or microphone samples computed from UTC, and reads the result from its views or
 * from what Speaker.played captured. utcMinusMono turns monotonic timestamps into UTC. This works
 * because RealSystemClock bases the boot clock on System.nanoTime, so adding the offset to a frame
 * or sample time gives the UTC it stands for. The offset is read once per test, after the waits.
 */
package com.selretor.app

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.widget.Button
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selretor.app.core.Ltc
import com.selretor.app.core.LtcDecoder
import com.selretor.app.core.LtcEncoder
import com.selretor.app.core.Qr
import com.selretor.app.core.QrPayload
import com.selretor.app.core.Signals
import com.selretor.app.core.qrLuma
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import kotlin.math.abs

/**
 * Jobs 13, 16, 17 and 18: the screens that run on NTP time, started from the home screen, with the
 * NTP server setting on this machine's NTP server (chrony, which .ci/run starts).
 */
@RunWith(RobolectricTestRunner::class)
class NtpJobsTest : HostTest() {
    /** UTC minus the monotonic clock, from this machine's wall clock, the time its NTP server serves. */
    private fun utcMinusMono(): Long = Instant.now().let { it.epochSecond * 1_000_000_000L + it.nano } - System.nanoTime()

    @Test
    fun generatorInNtpModeFlashesOnWholeUtcIntervalsAndShowsTheBeatsQr() {
        ShadowChoreographer.setPaused(true)
        val gen = screen(GeneratorActivity::class.java, fromHome("▶  Generator", ntpSwitch = true)).setup().get()
        val screen = device(GenScreen(gen.all().filterIsInstance<GenView>().single()))
        val status = gen.all().filterIsInstance<TextView>().first { it.text.startsWith("NTP · ") }
        // With the one-second interval checked below, two flashes need about two seconds of the 15
        // allowed.
        until("two flashes", 15) { screen.flashes().size >= 2 }
        val utcMinusMono = utcMinusMono()
        // The UTC time of each flash's first lit frame, and the QR shown with it.
        val seen = screen.flashes().take(2).map { f ->
            val (y, w) = qrLuma(f.qr!!)
            // Read as the pure symbol it is: ZXing's finder search misses a few perfect renderings.
            val luma = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(y, w, w, 0, 0, w, w, false)))
            // Frame time plus the offset gives the lit frame's UTC, paired with the payload
            // decoded under the PURE_BARCODE hint.
            f.frameNs + utcMinusMono to QrPayload.parse(QRCodeReader().decode(luma, mapOf(DecodeHintType.PURE_BARCODE to true)).text)!!
        }
        assertTrue(status.text.contains("NTP 127.0.0.1 · ±"))
        // 2.5 frames at 60 Hz: 2.5e9 / 60 ns ≈ 41.7 ms, added to the frame's UTC before comparing
        // with the beat.
        val latencyNs = 2.5e9 / 60                      // frame to light, as the generator plans it
        for ((litUtc, qr) in seen) {
            assertEquals(1000L, qr.intervalMs)
            // 8,400 µs is just over half of a 60 Hz frame's 16,667 µs.
            assertTrue("within half a frame of the beat: ${qr.offsetUs} µs", abs(qr.offsetUs) <= 8_400)
            assertEquals("lit on the frame nearest the beat's UTC time", 0.0, (litUtc + latencyNs - qr.sentUtcNs()) / 1e6, 12.0)
            assertTrue(qr.uncertUs in 1..20_000)
        }
        // Consecutive flashes carry consecutive beat numbers, so no beat was skipped.
        assertEquals(seen[0].second.beat + 1, seen[1].second.beat)
    }

    @Test
    fun meterInNtpModeGivesTheVideoAndAudioDelayFromTheQrFlashAndBeep() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val (w, h) = 1280 to 720
        CameraReader.install(CameraCharacteristics.LENS_FACING_BACK, w, h)
        val meter = meter(fromHome("◉  Meter", ntpSwitch = true))
        // The generator's screen as the chain delivers it, 100 ms late: each beat's flash for 80 ms,
        // then that beat's QR code on black. Its beep arrives 150 ms after the beat.
        val utcMinusMono = utcMinusMono()
        val beatNs = 1_000_000_000L
        val lit = ByteArray(w * h) { -1 }
        val qrs = HashMap<Long, ByteArray>()
        fun qrShown(beat: Long) = qrs.getOrPut(beat) {
            // Each beat's code carries that beat number and is cached in qrs, so it is rendered
            // once.
            val (code, side) = qrLuma(Qr.encode(QrPayload(beat, 0, 500, 1000, "").encode()))
            ByteArray(w * h).also { f ->
                for (r in 0 until side) System.arraycopy(code, r * side, f, (h / 2 - side / 2 + r) * w + w / 2 - side / 2, side)
            }
        }
        device(CameraReader.film(w, h) { t ->
            val sent = t + utcMinusMono - 100_000_000L
            val beat = Math.floorDiv(sent, beatNs)
            if (sent - beat * beatNs < 80_000_000L) lit else qrShown(beat)
        })
        val beep = Signals.template(prefs.signal)
        Microphone.room = { t ->
            beep.getOrElse((Math.floorMod(t + utcMinusMono - 150_000_000L, beatNs) * 48_000 / beatNs).toInt()) { 0f } * 0.5f
        }
        until("the meter's first screen") { meter.all().any { it is TextView && it.text.startsWith("Absolute delay") } }
        val stats = meter.all().filterIsInstance<TextView>().first { it.text.startsWith("Absolute delay") }
        val delays = Regex("VIDEO ([\\d.,-]+) ms   ·   AUDIO ([\\d.,-]+) ms")
        until("VIDEO and AUDIO delay", 30) { delays.containsMatchIn(stats.text) }
        val (video, audio) = delays.find(stats.text)!!.destructured
        // Commas are removed as thousands separators before parsing; ±5 ms of the 100 and 150 ms
        // fed in.
        assertEquals(100.0, video.replace(",", "").toDouble(), 5.0)
        assertEquals(150.0, audio.replace(",", "").toDouble(), 5.0)
    }

    @Test
    fun ltcGeneratorSendsTheUtcTimeOfDayOnceNtpHasSynced() {
        screen(LtcActivity::class.java, fromHome("♫  LTC Generator")).setup()
        fun sent() = synchronized(Speaker.played) { Speaker.played.toList() }
        // Counting non-silent blocks as 240 samples each, 72,000 samples is 1.5 s at 48 kHz.
        until("LTC sent for 1.5 s", 15) { sent().count { b -> b.samples.any { it != 0f } } * 240 > 72_000 }
        val blocks = sent()
        val pcm = blocks.flatMap { it.samples.asList() }.toFloatArray()
        // The first NTP burst takes 8 exchanges 60 ms apart, so well over 0.1 s pass in silence.
        assertTrue("silent until NTP has synced", pcm.indexOfFirst { it != 0f } > 48_000 / 10)
        // Decodes everything sent, silence included, at 25 fps and 48 kHz.
        val frames = LtcDecoder(25, 48_000).push(pcm, pcm.size)
        assertTrue(frames.size > 30)
        val utcMinusMono = utcMinusMono()
        val dayNs = 86_400_000_000_000L
        val errorsMs = frames.map { f ->
            val sentUtc = blocks.first().startNs + (f.startSample * 1e9 / 48_000).toLong() + utcMinusMono
            (Math.floorMod(sentUtc, dayNs) - f.tc.frameOfDay(25) * 1_000_000_000L / 25) / 1e6
        }
        assertTrue("codes carry the time they are sent at: $errorsMs", errorsMs.all { abs(it) < 2.0 })
        val uncertUs = Ltc.uncertUsFrom(frames.last().tc.user)
        assertNotNull(uncertUs)
        // The user bits must carry a readable uncertainty of at most 20 ms.
        assertTrue(uncertUs!! in 0..20_000)
    }

    @Test
    fun ltcReaderShowsTheAudioDelayOfHeardLtc() {
        val denied = screen(LtcActivity::class.java, fromHome("◎  LTC Reader")).setup()
        refuse(denied)
        assertTrue(denied.get().all().any { it is TextView && it.text == "Microphone permission is needed." })

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val reader = screen(LtcActivity::class.java, fromHome("◎  LTC Reader")).setup().get()
        // Relies on view order: after the first two non-button TextViews come big, sub, tc and
        // stats, so reordering the layout breaks this.
        val (big, sub, tc, stats) = reader.all().filter { it is TextView && it !is Button }.drop(2).map { it as TextView }
        until("NTP synced, no LTC", 20) { sub.text == "Waiting for LTC…" }
        // LTC from the other location arrives 250 ms after the time of day it carries.
        val enc = LtcEncoder(25)
        val utcMinusMono = utcMinusMono()
        // The LTC played carries UTC 250 ms earlier than the moment it is heard, so the delay
        // shown should be 250 ms.
        Microphone.room = { t -> enc.levelAt(t + utcMinusMono - 250_000_000L) * 0.5f }
        // 25 frames is one second at 25 fps.
        until("a second of LTC heard", 15) { (Regex("(\\d+) frames").find(stats.text)?.groupValues?.get(1)?.toInt() ?: 0) >= 25 }
        assertEquals(250.0, big.text.toString().removeSuffix(" ms").replace(",", "").toDouble(), 3.0)
        assertTrue(sub.text.startsWith("AUDIO DELAY"))
        assertTrue(tc.text.toString().matches(Regex("LTC \\d\\d:\\d\\d:\\d\\d:\\d\\d  \\(UTC\\)")))
        // Silence makes the reader report the LTC as lost.
        Microphone.room = { 0f }
        until("LTC lost") { sub.text == "LTC lost" }
        reader.button("Reset").performClick()
        until("cleared") { stats.text.isEmpty() }
    }
}
