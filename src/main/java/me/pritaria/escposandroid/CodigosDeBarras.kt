/*
 * Renders text as a barcode or QR bitmap for printing. The type string picks a ZXing format, ZXing
 * encodes a bit matrix, and every set bit becomes a black pixel.
 */
package me.pritaria.escposandroid

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/**
 * Dibuja el código con ZXing, negro sobre blanco, en un bitmap de al menos ancho x alto
 */
fun generarCodigo(texto: String, tipo: String, ancho: Int, alto: Int): Bitmap {
    // Type names are matched exactly and in lowercase; any other string throws before encoding.
    val formato = when (tipo) {
        "code39" -> BarcodeFormat.CODE_39
        "code93" -> BarcodeFormat.CODE_93
        "pdf417" -> BarcodeFormat.PDF_417
        "upca" -> BarcodeFormat.UPC_A
        "upce" -> BarcodeFormat.UPC_E
        "ean13" -> BarcodeFormat.EAN_13
        "ean8" -> BarcodeFormat.EAN_8
        "itf" -> BarcodeFormat.ITF
        "codabar" -> BarcodeFormat.CODABAR
        "code128" -> BarcodeFormat.CODE_128
        "qr" -> BarcodeFormat.QR_CODE
        else -> throw IllegalArgumentException("Tipo de código desconocido: $tipo")
    }
    val matriz = MultiFormatWriter().encode(texto, formato, ancho, alto)
    // Pixels are laid out row by row: index it maps to column it % width and row it / width, so
    // index 10 in a 4-wide matrix is column 2, row 2.
    val pixeles = IntArray(matriz.width * matriz.height) {
        if (matriz[it % matriz.width, it / matriz.width]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixeles, matriz.width, matriz.height, Bitmap.Config.ARGB_8888)
}
