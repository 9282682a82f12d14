/*
 * Runs one of two modes, chosen by the "reader" intent extra. One mode plays LTC whose timecode is
 * the NTP-derived UTC time of day. The other decodes LTC from the microphone and turns each frame
 * into a delay value. onResume creates the NTP client, starts either the generator thread or the
 * microphone, and posts a 100 ms UI tick; onPause tears all three down. The audio threads hand
 * status to the UI thread through volatile fields and through the delays deque, which is guarded
 * by its own lock.
 */
package com.selretor.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selretor.app.core.Ltc
import com.selretor.app.core.LtcDecoder
import com.selretor.app.core.LtcEncoder
import com.selretor.app.core.Signals
import com.selretor.app.core.Stats
import java.util.Arrays

/**
 * LTC audio-delay meter.
 * Generator: sends LTC with the NTP UTC time of day, mono, at -6 dBFS.
 * Reader: decodes LTC, timestamps each frame with the mic's audio clock, subtracts the acoustic travel time to the
 * speaker and shows the audio delay = seen UTC − time of day carried in the code.
 */
class LtcActivity : Activity() {

  private lateinit var prefs: Prefs
  private var reader: Boolean = false
  /**
   * Shared by the encoder, the decoder and the AudioTrack; sample counts divided by sr give
   * seconds.
   */
  private val sr = Signals.SAMPLE_RATE
  /**
   * Replaced from prefs on every onResume, so 25 applies only before the first resume; it sets the
   * encoder, the decoder and the size of the delay window.
   */
  private var fps: Int = 25

  private val ui = Handler(Looper.getMainLooper())
  private lateinit var big: TextView
  private lateinit var sub: TextView
  private lateinit var tcText: TextView
  private lateinit var stats: TextView
  private lateinit var info: TextView
  private var graph: DelayGraph? = null

  // NTP clock (also read from the audio threads)
  private var ntp: NtpClock? = null

  // generator
  @Volatile private var playing = false
  private var audioThread: Thread? = null
  @Volatile private var outInfo = "-"
  @Volatile private var audioTsOk = false

  // reader
  private var mic: MicInput? = null
  // Asked once per screen: after a refusal, resuming keeps the message and does not ask again.
  private var asked = false
  private var decoder: LtcDecoder? = null
  /**
   * Delay values in ms, appended on the mic thread and copied on the UI thread; every access locks
   * the deque itself.
   */
  private val delays = ArrayDeque<Double>()
  @Volatile private var lastTc: Ltc.Tc? = null
  /**
   * Boottime ns of the newest decoded frame; renderReader treats a frame older than 500 ms as lost
   * LTC.
   */
  @Volatile private var lastFrameBoot: Long = 0
  /**
   * Generator's NTP uncertainty in µs, recovered from the received user bits; null until a frame
   * carries it.
   */
  @Volatile private var genUncertUs: Long? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prefs = Prefs(this)
    reader = intent.getBooleanExtra("reader", false)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.decorView.setBackgroundColor(0xFF0E1116.toInt())
    val root = Ui.vbox(this, 18)
    root.addView(Ui.text(this, if (reader) "LTC Reader · audio delay" else "LTC Generator", 22f, 0xFFE6E9EE.toInt(), true))
    root.addView(Ui.text(this,
      if (reader) "Listens to LTC from the other location and compares it with this phone's NTP clock."
      else "Sends LTC with the UTC time of day, locked to NTP. Feed this audio into the chain.", 13f, 0xFF8A93A0.toInt()))
    root.addView(Ui.gap(this, 24))

    big = Ui.text(this, "—", if (reader) 56f else 60f, 0xFFE6E9EE.toInt(), true)
    big.gravity = Gravity.CENTER
    big.typeface = Typeface.MONOSPACE
    sub = Ui.text(this, "", 16f, 0xFF8A93A0.toInt())
    sub.gravity = Gravity.CENTER
    tcText = Ui.text(this, "", 20f, 0xFF8A93A0.toInt())
    tcText.gravity = Gravity.CENTER
    tcText.typeface = Typeface.MONOSPACE
    root.addView(big, Ui.matchWrap())
    root.addView(sub, Ui.matchWrap())
    root.addView(Ui.gap(this, 8))
    root.addView(tcText, Ui.matchWrap())
    root.addView(Ui.gap(this, 16))

    if (reader) {
      graph = DelayGraph(this)
      root.addView(graph, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 140)))
      root.addView(Ui.gap(this, 12))
    }
    stats = Ui.text(this, "", 14f, 0xFFE6E9EE.toInt())
    root.addView(stats)
    root.addView(Ui.gap(this, 12))
    if (reader) {
      // The lock is needed because onFrame may be appending on the mic thread while Reset clears.
      root.addView(Ui.button(this, "Reset", 0xFF1A1F27.toInt()) { synchronized(delays) { delays.clear() }; graph?.clear() }, Ui.matchWrap())
    }
    root.addView(Ui.gap(this, 12))
    info = Ui.text(this, "", 12f, 0xFF8A93A0.toInt())
    root.addView(info)

    val scroll = ScrollView(this)
    scroll.addView(root)
    setContentView(scroll)
  }

  override fun onResume() {
    super.onResume()
    // fps and a fresh NTP client are set up on each resume, so changed settings apply after
    // returning to this screen.
    fps = Ltc.fpsFor(prefs.fps)
    ntp = NtpClock(prefs.ntpServer).also { it.start() }
    if (reader) {
      // When permission was already refused once, the method returns before posting the tick, so
      // the earlier message stays on screen.
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startReader()
      else if (!asked) { asked = true; requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 4) }
      else return
    } else {
      startGenerator()
    }
    ui.post(tick)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // On refusal the tick posted in onResume is removed, otherwise renderReader would overwrite
    // the permission message within 100 ms.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startReader()
    else { ui.removeCallbacks(tick); sub.text = "Microphone permission is needed." }
  }

  override fun onPause() {
    super.onPause(); ui.removeCallbacks(tick)
    // Clearing playing ends genLoop's while loop; the join waits up to 800 ms for the track to be
    // stopped and released.
    playing = false; audioThread?.join(800); audioThread = null
    mic?.stop(); mic = null
    ntp?.stop(); ntp = null
  }

  // ── Generator: AudioTrack mono, -6 dBFS ───────────────────────────────────
  private fun startGenerator() {
    if (playing) return
    playing = true
    audioThread = Thread({ genLoop() }, "ltc-out").apply { start() }
  }

  private fun genLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
    val fmt = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(sr)
      .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
    // Twice the minimum buffer gives some slack against scheduling gaps while keeping the output
    // latency low.
    val minBuf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
    val track = AudioTrack.Builder()
      .setAudioAttributes(attrs).setAudioFormat(fmt).setBufferSizeInBytes(minBuf * 2)
      .setTransferMode(AudioTrack.MODE_STREAM).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build()
    track.play()
    val enc = LtcEncoder(fps)
    val block = FloatArray(240)
    val ts = AudioTimestamp()
    var written = 0L // total frames written so far
    var tsFrame = 0L; var tsTime = 0L; var haveTs = false
    // For example, at 48000 Hz this is 10416 ns, so each sample is stamped at its midpoint instead
    // of its start.
    val halfNs = (5e8 / sr).toLong() // half a sample period
    try {
      while (playing) {
        // anchor the audio clock: time ≈ nanoTime of tsFrame + (written − tsFrame) sample periods
        if (track.getTimestamp(ts)) { tsFrame = ts.framePosition; tsTime = ts.nanoTime; haveTs = true }
        audioTsOk = haveTs
        val n = ntp
        if (!haveTs || n == null || !n.synced) {
          // Nothing is encoded until both an audio timestamp and NTP sync exist, so the output
          // never carries an unanchored time.
          Arrays.fill(block, 0f) // silence until synced
        } else {
          // onFrame adds offsetNs to boottime values, so the gap between elapsedRealtimeNanos and
          // nanoTime first moves the track's nanoTime-based stamp onto boottime.
          val offsetNs = n.offsetNs + (SystemClock.elapsedRealtimeNanos() - System.nanoTime())
          // This extrapolates from the anchor. With tsFrame 1000, written 1480 and a rate of
          // 48000, block[0] plays 480 samples (10 ms) after tsTime.
          val t0utc = tsTime + ((written - tsFrame) * 1e9 / sr).toLong() + offsetNs // UTC nanoTime of block[0]
          // The current NTP uncertainty travels in the user bits, so the reader can add it to its
          // own error bound.
          enc.user = Ltc.userBits(n.uncertaintyNs / 1000)
          for (i in block.indices) {
            val tUtc = (i * 1e9 / sr).toLong() + t0utc + halfNs // center of sample
            // A factor of 0.5 is 20·log10(0.5) ≈ −6.02 dB.
            block[i] = enc.levelAt(tUtc) * 0.5f // -6 dBFS
          }
        }
        track.write(block, 0, block.size, AudioTrack.WRITE_BLOCKING)
        written += block.size
        // True only for the block that crosses a multiple of two seconds of audio, so the routed
        // device is queried about every 2 s.
        if (written % (sr * 2) < block.size) {
          outInfo = track.routedDevice?.let { "${it.productName} (type ${it.type})" } ?: "-"
        }
      }
    } finally {
      // Runs even if write throws, so the track is always released when the loop ends.
      track.stop(); track.release()
    }
  }

  // ── Reader ────────────────────────────────────────────────────────────────
  private fun startReader() {
    if (mic != null) return
    val dec = LtcDecoder(fps, sr).also { decoder = it }
    // lateinit lets the callback pass m to onFrame; the callback can only run after start, by
    // which time m is assigned.
    lateinit var m: MicInput
    m = MicInput(this, FloatArray(1), AudioTimestamp.TIMEBASE_BOOTTIME, 1.0, { data, count, _ ->
      for (f in dec.push(data, count)) onFrame(f, m)
    }, false, { _, _ -> })
    mic = m
    m.start()
  }

  private fun onFrame(f: LtcDecoder.Frame, m: MicInput) {
    lastTc = f.tc
    Ltc.uncertUsFrom(f.tc.user)?.let { genUncertUs = it }
    // The decoder's sample index becomes boottime ns, matching the BOOTTIME timebase given to
    // MicInput.
    val tBoot = m.timeOfSample(f.startSample)
    lastFrameBoot = tBoot
    // The timecode and frame time are stored before this check, so the UI can tell apart waiting
    // for NTP and missing LTC.
    val n = ntp ?: return
    if (!n.synced) return
    // seen = UTC at which the edge left the speaker (mic time minus acoustic travel time)
    val seenUtc = tBoot + n.offsetNs - (prefs.distanceM / Prefs.SPEED_OF_SOUND * 1e9).toLong()
    // expect = the code time that matches seenUtc's time-of-day, nearest day
    val dayNs = 86_400L * 1_000_000_000L
    // Multiplying before dividing keeps the precision; for example, frame 25 at 25 fps gives
    // exactly 1 s.
    val tod = f.tc.frameOfDay(fps) * 1_000_000_000L / fps
    // The code's time of day is placed in the day nearest seenUtc. Take seen 00:00:00.2 and code
    // 23:59:59.9: same day gives almost +24 h, more than half a day ahead, so one day is
    // subtracted. The delay then comes out as 300 ms.
    var expUtc = Math.floorDiv(seenUtc, dayNs) * dayNs + tod
    if (expUtc > seenUtc + dayNs / 2) expUtc -= dayNs
    if (expUtc < seenUtc - dayNs / 2) expUtc += dayNs
    val delayMs = (seenUtc - expUtc) / 1e6
    // The window holds fps·4 values, which is 4 s of frames (100 at 25 fps); the oldest are
    // dropped first.
    synchronized(delays) { delays.addLast(delayMs); while (delays.size > fps * 4) delays.removeFirst() }
    graph?.add(delayMs)
  }

  // ── UI ───────────────────────────────────────────────────────────────────
  private val tick = object : Runnable {
    override fun run() {
      if (reader) renderReader() else renderGenerator()
      // The tick reschedules itself until onPause or a permission refusal removes it.
      ui.postDelayed(this, 100)
    }
  }

  private fun ntpLine(n: NtpClock?): String = when {
    n == null -> "-"
    n.synced -> "NTP ${prefs.ntpServer} ±%.1f ms".format(n.uncertaintyNs / 1e6)
    n.error != null -> "NTP: ${n.error}"
    else -> "Waiting for NTP (${prefs.ntpServer})…"
  }

  private fun renderGenerator() {
    val n = ntp
    if (n == null || !n.synced) {
      big.text = "--:--:--:--"; big.setTextColor(0xFF8A93A0.toInt())
      sub.text = "Not sending until NTP is synced"
    } else {
      val utc = n.utcNow()
      // Whole seconds times fps plus the fractional frames, wrapped to one day; floorDiv and
      // floorMod keep negative values in range. For example, 3600.5 s at 25 fps gives 90000 + 12 =
      // 90012.
      val frameOfDay = Math.floorMod(Math.floorDiv(utc, 1_000_000_000L) * fps + Math.floorMod(utc, 1_000_000_000L) * fps / 1_000_000_000L, 86_400L * fps)
      // Used for the display only; the transmitted code comes from the encoder.
      val tc = Ltc.tcOf(frameOfDay, fps, 0L)
      big.text = tc.toString(); big.setTextColor(0xFF3DDC84.toInt())
      sub.text = "UTC time of day · LTC $fps fps · sending"
    }
    tcText.text = ""
    stats.text = "${ntpLine(n)}\nAudio clock: ${if (audioTsOk) "OK ✓" else "estimated"}\nOutput: $outInfo"
    info.text = "Level −6 dBFS. Use the media volume to set the level into the chain (a USB-C audio adapter gives a clean line output).\n" +
                "The reader at the other location needs the same LTC rate ($fps fps) and an NTP server it can reach."
  }

  private fun renderReader() {
    val n = ntp
    val snap = synchronized(delays) { delays.toList() }
    val st = Stats.of(snap)
    // Both values are on the boottime clock, so they can be compared directly.
    val recentFrame = SystemClock.elapsedRealtimeNanos() - lastFrameBoot < 500_000_000L
    if (st != null && recentFrame) {
      // The median keeps single misdecoded frames from moving the shown delay.
      big.text = "%,.1f ms".format(st.median)
      big.setTextColor(0xFF3DDC84.toInt())
      // Local uncertainty in ns and generator uncertainty in µs are both converted to ms and
      // summed; a missing value counts as zero.
      sub.text = "AUDIO DELAY  ·  ±%.1f ms NTP (both ends)".format(((n?.uncertaintyNs ?: 0L) / 1e6) + ((genUncertUs ?: 0L) / 1e3))
    } else {
      big.text = "—"; big.setTextColor(0xFF8A93A0.toInt())
      sub.text = when {
        n == null || !n.synced -> "Waiting for NTP…"
        lastTc == null -> "Waiting for LTC…"
        else -> "LTC lost"
      }
    }
    tcText.text = lastTc?.let { "LTC $it  (UTC)" } ?: ""
    // The window length in seconds is the number of stored values divided by fps.
    stats.text = if (st == null) "" else "Last %.0f s: min %,.1f · max %,.1f · σ %.2f ms · %d frames".format(snap.size.toDouble() / fps, st.min, st.max, st.std, st.n)
    val dec = decoder
    info.text = "${ntpLine(n)}${genUncertUs?.let { " · generator ±%.1f ms".format(it / 1000.0) } ?: ""}\n" +
                "Input: ${mic?.sourceName ?: "-"} · level %.0f dBFS · timestamp ${if (mic?.timestampOk == true) "OK ✓" else "estimated"}".format(dec?.levelDb ?: -120.0) +
                "\nFrames decoded ${dec?.framesDecoded ?: 0} · errors ${dec?.errors ?: 0} · LTC $fps fps" +
                "\nDistance to speaker %.1f m (−%.1f ms)".format(prefs.distanceM, prefs.distanceM / Prefs.SPEED_OF_SOUND * 1000)
  }
}
