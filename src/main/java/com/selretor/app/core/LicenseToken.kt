/*
 * Checks an offline license token of the form body.signature, both base64url. It verifies a
 * SHA256withECDSA signature over the raw body bytes, using an X.509-encoded EC public key. It then
 * parses the body's v1 fields and checks the device and the expiry.
 */
package com.selretor.app.core

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Verifies an offline, signed device license token. */
object LicenseToken {
    /** Returns info iff signature valid, device matches, and (if exp set) not expired. Any failure → null. */
    fun verify(token: String, publicKeyB64: String, device: String, nowSec: Long): LicenseInfo? {
        return try {
            val parts = token.trim().split(*charArrayOf('.'))
            require(parts.size == 2)
            val dec = Base64.getUrlDecoder()
            val body = dec.decode(parts[0])
            val sig = dec.decode(parts[1])
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)))
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(key)
            s.update(body)
            if (!s.verify(sig)) return null

            // Because of limit = 6, the last field keeps any further '|' characters.
            val f = String(body, Charsets.UTF_8).split(*charArrayOf('|'), limit = 6)
            if (f.size != 6 || f[0] != "v1") return null
            val info = LicenseInfo(f[1], f[2], f[3].toLong(), f[4].toLong(), f[5])
            if (info.device != device) return null
            // An expiry of 0 means the token never expires, and nowSec equal to expires still
            // passes.
            if (info.expires != 0L && nowSec > info.expires) return null
            info
        } catch (e: Exception) {
            // A malformed part, bad key or non-numeric field lands here as null.
            null
        }
    }
}
