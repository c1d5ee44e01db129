/*
 * Renders text as a square QR code bitmap: ZXing encodes it into a bit matrix, and each set cell
 * becomes a black pixel and each clear cell a white one.
 */
package com.belnovan.wesero.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QrUtils {
    fun generarQrBitmap(texto: String, tamano: Int = 512): Bitmap {
        val writer = QRCodeWriter()
        // Asks for a matrix the same size as the bitmap, so the loop below reads one matrix cell
        // for each pixel coordinate.
        val matrix = writer.encode(texto, BarcodeFormat.QR_CODE, tamano, tamano)
        return Bitmap.createBitmap(tamano, tamano, Bitmap.Config.ARGB_8888).also { bmp ->
            for (x in 0 until tamano)
                for (y in 0 until tamano)
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }
}
