package com.telvania.chat.ui.groups

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

internal fun createInviteQr(content: String): Bitmap {
    // The 512-pixel square is both the size requested from the encoder and the bitmap's size, so
    // each matrix cell maps to exactly one pixel.
    val size = 512
    // A margin hint of 1 keeps a thin quiet zone around the code.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are filled row by row: the column is index % size and the row is index / size. For
    // example, index 513 is column 1, row 1. Set modules become opaque black and all others opaque
    // white.
    val pixels = IntArray(size * size) { index -> if (matrix[index % size, index / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // A stride equal to the width matches the row-by-row layout of the pixel array.
    bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
    return bitmap
}
