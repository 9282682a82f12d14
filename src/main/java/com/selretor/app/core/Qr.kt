/*
 * Renders text to a QR matrix and reads QR text from a grayscale plane, both via ZXing core.
 */
package com.selretor.app.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** QR render + decode via ZXing core. */
object Qr {
    /**
     * Zero width and height let the matrix keep the symbol's natural size, plus a two-module
     * margin.
     */
    fun encode(text: String): BitMatrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, 0, 0,
        mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )

    private val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.ALSO_INVERTED to true)

    /**
     * Expects y to hold at least w×h luminance bytes, row by row; if no code is found or the sizes
     * don't fit, it returns null.
     */
    fun decode(y: ByteArray, w: Int, h: Int): String? = try {
        val src = PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src)), hints).text
    } catch (_: ReaderException) { null } catch (_: IllegalArgumentException) { null }
}
