/*
 * Tests the plain-Kotlin formats without Android: an LTC round trip with user bits, QR payload
 * text through a rendered image, licence key normalising and reading from links, and signed
 * licence tokens. qrLuma renders a ZXing BitMatrix as a camera luma plane; the QR tests here and
 * the screen tests in the app package use it to build frames.
 */
package com.selretor.app.core

import com.google.zxing.common.BitMatrix
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A QR code as a camera's luma plane would show it (4 px a module), with its width and height. */
internal fun qrLuma(m: BitMatrix): Pair<ByteArray, Int> {
    val s = 4; val w = m.width * s
    // Pixel index it gives column it % w and row it / w, both divided by s for the module; for w =
    // 116 pixel 470 is row 4, column 6, module (1, 1).
    return ByteArray(w * w) { if (m.get(it % w / s, it / w / s)) 0 else -1 } to w
}

/** The app's plain-Kotlin core, one group per format. */
class CoreTest {
    @Test
    fun ltcFrameWithUserBitsSurvivesEncoderAndDecoder() {
        val fps = 25; val sr = 48000
        val enc = LtcEncoder(fps).apply { user = Ltc.userBits(1_234_500) }
        val dec = LtcDecoder(fps, sr)
        // 13:37:59 as nanoseconds since midnight; the first frames the decoder returns are
        // expected to be :01 and :02.
        val start = (13L * 3600 + 37 * 60 + 59) * 1_000_000_000L   // 13:37:59:00 UTC
        // Half a second, 24,000 samples, each at start + i/48,000 s, at half level.
        val pcm = FloatArray(sr / 2) { enc.levelAt(start + it * 1_000_000_000L / sr) * 0.5f }
        val frames = dec.push(pcm, pcm.size)
        assertEquals(listOf("13:37:59:01", "13:37:59:02"), frames.take(2).map { it.tc.toString() })
        assertEquals(Ltc.userBits(1_234_500), frames[0].tc.user)
        assertEquals(1_234_500L, Ltc.uncertUsFrom(frames[0].tc.user))
        assertNull(Ltc.uncertUsFrom(0x12340000L))       // foreign user bits: uncertainty unknown
    }

    @Test
    fun qrPayloadSurvivesQrImageAndForeignTextIsRefused() {
        // The second payload has a non-empty last field, which must also survive.
        for (p in listOf(QrPayload(1_765_900_000, -1234, 850, 1000, ""), QrPayload(7, 0, 0, 500, "beep"))) {
            assertEquals(p, QrPayload.parse(decodeImage(p.encode())))
        }
        // An empty last field is left out of the text.
        assertEquals("M5;b=1765900000;o=-1234;u=850;i=1000", QrPayload(1_765_900_000, -1234, 850, 1000, "").encode())
        // Refused: a link, a payload without i, a non-numeric b, and empty text.
        for (text in listOf("https://example.org/", "M5;b=1;o=2;u=3", "M5;b=x;o=2;u=3;i=4", "")) {
            assertNull(text, QrPayload.parse(text))
        }
    }

    /** Renders the QR as a camera's luma plane would show it and reads it back. */
    private fun decodeImage(text: String): String {
        val (y, w) = qrLuma(Qr.encode(text))
        return Qr.decode(y, w, w)!!
    }

    @Test
    fun licenseKeyNormalizeAndFromQr() {
        val key = "BVS-ABCD-EFGH-JKLM-NP23"
        // Accepted: prefix or not, lower case, spaces, no separators and surrounding whitespace
        // all give the same key.
        for (text in listOf(key, "abcd efgh jklm np23", "ABCDEFGHJKLMNP23", " bvs-abcd-efgh-jklm-np23 "))
            assertEquals(text, key, LicenseKey.normalize(text))
        // Each of these near misses normalises to null.
        for (text in listOf("BVS-ABCD-EFGH-JKLM-NP20", "BVS-ABCD-EFGH-JKLM-NP2I", "OBCD-EFGH-JKLM-NP23", "ABCD-EFGH-JKLM-NP2", "hello"))
            assertNull(text, LicenseKey.normalize(text))
        assertEquals(key, LicenseKey.fromQr("https://www.meterly.example/sync/activate?key=BVS-ABCD-EFGH-JKLM-NP23"))
        assertEquals(key, LicenseKey.fromQr("https://www.meterly.example/sync/activate?lang=en&key=bvs-abcd-efgh-jklm-np23&x=1"))
        assertEquals(key, LicenseKey.fromQr("abcd-efgh-jklm-np23"))
        // A link whose key fails normalising gives null.
        assertNull(LicenseKey.fromQr("https://www.meterly.example/sync/activate?key=BVS-0000-EFGH-JKLM-NP23"))
    }

    @Test
    fun licenseTokenChecksSignatureDeviceAndExpiry() {
        // A fresh P-256 key pair each run; the public key goes in as standard Base64 of its
        // encoded form.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pub = Base64.getEncoder().encodeToString(pair.public.encoded)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        fun sign(body: String): String {
            val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(pair.private); update(body.toByteArray()) }.sign()
            // Token form: unpadded URL-safe Base64 of the body, a dot, then the signature over the
            // body's bytes.
            return b64.encodeToString(body.toByteArray()) + "." + b64.encodeToString(sig)
        }
        val token = sign("v1|BVS-ABCD-EFGH-JKLM-NP23|00ff|2000|1000|Ann | Bo")
        // The last field, "Ann | Bo", contains the separator itself and must come back whole.
        assertEquals(LicenseInfo("BVS-ABCD-EFGH-JKLM-NP23", "00ff", 2000, 1000, "Ann | Bo"), LicenseToken.verify(token, pub, "00ff", 1500))
        assertEquals("never expires", 1000L, LicenseToken.verify(sign("v1|K|00ff|0|1000|"), pub, "00ff", 9_999_999_999)?.issued)
        assertNull("other device", LicenseToken.verify(token, pub, "00fe", 1500))
        // The token expires at 2000, so 1500 passes and 2001 is refused.
        assertNull("expired", LicenseToken.verify(token, pub, "00ff", 2001))
        assertNull("other version", LicenseToken.verify(sign("v2|K|00ff|0|1000|"), pub, "00ff", 1500))
        val (body, sig) = token.split('.')
        val changedBody = b64.encodeToString("v1|BVS-ABCD-EFGH-JKLM-NP23|00ff|9000|1000|Ann | Bo".toByteArray())
        assertNull("changed body", LicenseToken.verify("$changedBody.$sig", pub, "00ff", 1500))
        val otherSig = sign("v1|X|00ff|0|0|").substringAfter('.')
        // A valid signature over another body is refused once swapped onto this body.
        assertNull("changed signature", LicenseToken.verify("$body.$otherSig", pub, "00ff", 1500))
    }
}
