/*
 * Reads mono float PCM from the microphone on its own thread and hands each block to an optional
 * raw receiver and to the AudioEventDetector. It turns each detected sample index into a clock
 * time on the requested timebase. start() launches the capture loop, and stop() clears the running
 * flag and waits for the loop to end. The loop publishes the latest frame/time pair in tsFrame and
 * tsTime, so timeOfSample can map sample indices from other threads.
 */
package com.selretor.app

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.os.Process
import android.os.SystemClock
import com.selretor.app.core.AudioEventDetector
import com.selretor.app.core.Signals

/** Microphone → onEvent(time, quality); optional raw sample receiver. */
class MicInput(
    private val ctx: Context,
    template: FloatArray,
    private val timebase: Int,
    refractorySec: Double,
    private val raw: ((FloatArray, Int, Long) -> Unit)? = null,
    private val detect: Boolean = true,
    private val onEvent: (timeNs: Long, quality: Double) -> Unit
) {

    private val sr = Signals.SAMPLE_RATE
    val detector = AudioEventDetector(template, sr, refractorySec)

    /**
     * Both start/stop and the capture thread write this flag. The loop checks it once per
     * 480-sample read, so stop takes effect after the current read returns.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    /**
     * tsFrame and tsTime form the latest frame-position/time pair that timeOfSample extrapolates
     * from. At 48000 Hz, a sample 480 frames past tsFrame maps to tsTime + 10 ms.
     */
    @Volatile private var tsFrame = 0L
    @Volatile private var tsTime = 0L
    @Volatile var sourceName = "-"; private set
    @Volatile var error: String? = null; private set
    @Volatile var timestampOk = false; private set

    /** Sample-accurate time. */
    fun timeOfSample(index: Double): Long =
        tsTime + (((index - tsFrame) * 1e9) / sr).toLong()

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "mic").also { it.start() }
    }

    fun stop() {
        // Clearing the flag lets the loop exit after its blocking read. The join waits at most 800
        // ms, and the thread reference is dropped either way.
        running = false
        thread?.join(800); thread = null
    }

    /**
     * The fallback clock matches the requested timebase, so fallback times and AudioTimestamp
     * times share one clock.
     */
    private fun now(): Long = if (timebase == AudioTimestamp.TIMEBASE_BOOTTIME)
        SystemClock.elapsedRealtimeNanos() else System.nanoTime()

    @SuppressLint("MissingPermission")
    private fun loop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val am = ctx.getSystemService(AudioManager::class.java)
        // The UNPROCESSED source is used only when the device reports it as supported; otherwise
        // VOICE_RECOGNITION is used.
        val unpr = am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        val source = if (unpr) MediaRecorder.AudioSource.UNPROCESSED
                     else MediaRecorder.AudioSource.VOICE_RECOGNITION
        sourceName = if (unpr) "UNPROCESSED" else "VOICE_RECOGNITION"

        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
        val minBuf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT)
        // On either failure, running is cleared so a later start() can try again, and error
        // carries the reason.
        val rec = try {
            // The buffer is the larger of four minimum buffers and sr*4/2 bytes, which is half a
            // second of 4-byte float samples (24000 samples at 48000 Hz).
            AudioRecord.Builder().setAudioSource(source).setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(minBuf * 4, sr * 4 / 2)).build()
        } catch (e: Exception) { error = "Microphone error: ${e.message}"; running = false; return }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            error = "Microphone could not be opened"; rec.release(); running = false; return
        }
        rec.startRecording()
        // 480-sample blocks, 10 ms at 48000 Hz, set how often timestamps are refreshed and events
        // are detected.
        val buf = FloatArray(480)
        val ts = AudioTimestamp()
        var total = 0L
        try {
            while (running) {
                val n = rec.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                if (n < 0) { error = "Microphone read error $n"; running = false; break }
                if (n == 0) continue
                var tf: Long; var tt: Long
                if (rec.getTimestamp(ts, timebase) == AudioRecord.SUCCESS) {
                    tf = ts.framePosition; tt = ts.nanoTime; timestampOk = true
                } else {
                    // Without a hardware timestamp, the last sample of this block (index total +
                    // n) is assumed to have been captured just now.
                    tf = total + n; tt = now(); timestampOk = false
                }
                tsFrame = tf; tsTime = tt
                // Here total is still the index of the first sample in buf. The next read
                // overwrites buf, so a receiver must copy any data it keeps.
                raw?.invoke(buf, n, total)
                val evs = if (detect) detector.push(buf, n) else emptyList()
                total += n
                for (ev in evs) {
                    // This is the same extrapolation as timeOfSample, but it uses this block's own
                    // tf/tt, so events are timed against the timestamp read with their block.
                    val u = tt + (((ev.sampleIndex - tf) * 1e9) / sr).toLong()
                    onEvent(u, ev.quality)
                }
            }
        } finally { rec.stop(); rec.release() }
    }
}
