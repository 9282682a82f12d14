/*
 * Estimates the offset from the boot clock (elapsedRealtimeNanos) to UTC using SNTP and publishes
 * it for utcNow. A daemon thread repeatedly runs a burst of eight queries, keeps valid replies as
 * NtpMath samples, and lets NtpMath.best choose one. Bursts repeat every 30 s once synced and
 * every 3 s before that. A burst with no usable reply only sets error, leaving the last offset and
 * synced flag unchanged.
 */
package com.selretor.app

import android.os.SystemClock
import com.selretor.app.core.NtpMath
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/** SNTP client: elapsedRealtime → UTC. */
class NtpClock(private val server: String) {

    /**
     * Stays zero until the first successful burst, so utcNow returns plain boot time until then.
     */
    @Volatile var offsetNs = 0L; private set
    @Volatile var synced = false; private set
    @Volatile var uncertaintyNs = 0L; private set
    @Volatile var error: String? = null; private set
    @Volatile var lastSyncBoot = 0L; private set   // elapsedRealtime at the moment of the sync
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "ntp").also { it.isDaemon = true; it.start() }
    }

    /**
     * The interrupt ends a pending sleep at once; the loop then returns from its
     * InterruptedException handler.
     */
    fun stop() { running = false; thread?.interrupt(); thread = null }

    fun utcNow(): Long = SystemClock.elapsedRealtimeNanos() + offsetNs

    private fun loop() {
        while (running) {
            try {
                burst()
                Thread.sleep(if (synced) 30_000 else 3_000)
            } catch (e: InterruptedException) { return }
            catch (e: Exception) { error = e.message ?: e.javaClass.simpleName
                try { Thread.sleep(3_000) } catch (e2: InterruptedException) { return } }
        }
    }

    private fun burst() {
        val addr = InetAddress.getByName(server)
        val samples = ArrayList<NtpMath.Sample>()
        DatagramSocket().use { sock ->
            sock.soTimeout = 1500
            repeat(8) {
                val req = ByteArray(48); req[0] = 0x23   // LI=0 VN=4 MODE=3
                val resp = ByteArray(48)
                try {
                    // t1 and t4 bracket the round trip on the same boot clock that utcNow adds the
                    // offset to.
                    val t1 = SystemClock.elapsedRealtimeNanos()
                    sock.send(DatagramPacket(req, req.size, addr, 123))
                    sock.receive(DatagramPacket(resp, resp.size))
                    val t4 = SystemClock.elapsedRealtimeNanos()
                    val mode = resp[0].toInt() and 0x7
                    val stratum = resp[1].toInt() and 0xFF
                    // Only server-mode replies (mode 4) with stratum 1 to 15 are kept; stratum 0
                    // and 16 and above are rejected.
                    if (mode == 4 && stratum in 1..15) {
                        samples.add(NtpMath.sample(t1,
                            NtpMath.readTimestamp(resp, 32),   // recv
                            NtpMath.readTimestamp(resp, 40),   // xmit
                            t4))
                    }
                } catch (e: SocketTimeoutException) { /* packet lost */ }
                // A timeout drops only that sample, so a whole burst can take about 8 × (1.5 s +
                // 60 ms).
                Thread.sleep(60)
            }
        }
        val b = NtpMath.best(samples)
        if (b != null) {
            offsetNs = b.offsetNs
            // Half the round-trip delay of the chosen sample is reported as its uncertainty.
            uncertaintyNs = b.delayNs / 2
            synced = true; error = null
            lastSyncBoot = SystemClock.elapsedRealtimeNanos()
        } else {
            error = "No answer from $server"
        }
    }
}
