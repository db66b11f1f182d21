/*
 * Turns a Bitmap into ESC/POS image bytes. The image is shrunk to a maximum width while keeping
 * its proportion, turned grey, optionally dithered to pure black and white, and then encoded in
 * raster or column format chosen by an integer. Helpers load bitmaps from a file path or Base64
 * text and download raw bytes from a URL.
 */
package me.pritaria.escposandroid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.IOException
import java.net.URL

fun convertirBitmapABytesEscPosSinImportarOrigen(
    bitmapSinRedimensionar: Bitmap,
    anchoMaximo: Int,
    aplicarDithering: Boolean,
    algoritmo: Int
): ByteArray {
    // Scaling comes first so greying and dithering run over fewer pixels. Dithering must follow
    // greying because it reads the red channel as the grey value.
    var bitmap =
        redimensionarBitmapSiSuperaAnchoMaximo(bitmapSinRedimensionar, anchoMaximo)
    bitmap = convertirImagenAEscalaDeGrises(bitmap)
    if (aplicarDithering) {
        bitmap = floydSteinbergDithering(bitmap)
    }
    return obtenerBytesEscPosParaImagen(bitmap, algoritmo)
}

fun obtenerBytesEscPosParaImagen(bitmap: Bitmap, algoritmo: Int): ByteArray {
    // 0 selects raster and 1 selects column format. Any other value falls back to raster.
    return when (algoritmo) {
        0 -> {
            rasterBitImage(bitmap)
        }

        1 -> {
            bitImageColumnFormat(bitmap)
        }

        else -> rasterBitImage(bitmap)
    }
}

/**
 * Recibe un bitmap y el máximo ancho, devuelve
 * una nueva imagen ESCALADA con un nuevo ancho
 * según la proporción, o en su defecto devuelve
 * el mismo bitmap
 */
fun redimensionarBitmapSiSuperaAnchoMaximo(bitmap: Bitmap, maximoAncho: Int): Bitmap {
    // Images that are narrower or exactly as wide are returned unchanged and are never enlarged.
    if (bitmap.width > maximoAncho) {
        return redimensionarBitmapManteniendoProporcion(bitmap, maximoAncho)
    }
    return bitmap
}

fun redimensionarBitmapManteniendoProporcion(bitmap: Bitmap, ancho: Int): Bitmap {
    // Multiplying as Long avoids Int overflow. Example: 1000x3000 to width 384 gives 3000*384/1000
    // = 1152. A 2000x3 image gives 0, which the lower bound raises to 1.
    val alto = (bitmap.height.toLong() * ancho / bitmap.width).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, ancho, alto, true)
}

/**
 * Floyd-Steinberg sobre el gris, que es el canal rojo como lo lee rasterBitImage. Cada pixel queda
 * negro o blanco con el mismo umbral de 128, y conserva su alfa.
 */
fun floydSteinbergDithering(bitmap: Bitmap): Bitmap {
    val ancho = bitmap.width
    val alto = bitmap.height
    val pixeles = IntArray(ancho * alto)
    bitmap.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto)
    // Working grey values; spread error can push them below 0 or above 255 without clamping.
    val grises = IntArray(pixeles.size) { (pixeles[it] shr 16) and 0xFF }
    for (y in 0 until alto) {
        for (x in 0 until ancho) {
            val i = y * ancho + x
            // Exactly 128 turns black, which matches esPixelNegro treating only values above 128
            // as white.
            val nuevo = if (grises[i] > 128) 255 else 0
            val error = grises[i] - nuevo
            // Error goes only to pixels not yet visited, weighted 7, 3, 5 and 1 sixteenths.
            // Integer division truncates, so an error of 100 spreads 43, 18, 31 and 6, and 2 is
            // lost.
            if (x + 1 < ancho) grises[i + 1] += error * 7 / 16
            if (y + 1 < alto) {
                if (x > 0) grises[i + ancho - 1] += error * 3 / 16
                grises[i + ancho] += error * 5 / 16
                if (x + 1 < ancho) grises[i + ancho + 1] += error / 16
            }
            pixeles[i] = (pixeles[i] and 0xFF000000.toInt()) or (nuevo shl 16) or (nuevo shl 8) or nuevo
        }
    }
    // Builds a new bitmap and leaves the input untouched.
    return Bitmap.createBitmap(pixeles, ancho, alto, Bitmap.Config.ARGB_8888)
}

fun obtenerBitmapDesdeRuta(ruta: String): Bitmap? {
    return BitmapFactory.decodeFile(ruta)
}

fun descargarImagen(url: String): ByteArray? {
    return try {
        // Reads the whole response into memory. A malformed URL is an IOException too, so it also
        // gives null.
        URL(url).readBytes()
    } catch (e: IOException) {
        null
    }
}

fun obtenerBitmapDesdeBase64(texto: String): Bitmap {
    val bytes = Base64.decode(texto, Base64.DEFAULT)
    // Bytes that do not decode to an image throw IllegalArgumentException here rather than
    // returning null.
    return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "Error decodificando la imagen en Base64" }
}
