package me.pritaria.escposandroid

import android.graphics.Bitmap

/**
 * Order matters. Resizing first cuts the pixel work, and grayscale must come before the byte
 * conversion because rasterBitImage reads only the red channel as the gray value.
 */
fun convertirBitmapABytesEscPosSinImportarOrigen(
    bitmapSinRedimensionar: Bitmap,
    anchoMaximo: Int,
    aplicarDithering: Boolean,
    algoritmo: Int
): ByteArray {
    var bitmap =
        redimensionarBitmapSiSuperaAnchoMaximo(bitmapSinRedimensionar, anchoMaximo)
    bitmap = convertirImagenAEscalaDeGrises(bitmap)
    if (aplicarDithering) {
        bitmap = floydSteinbergDithering(bitmap)
    }
    return obtenerBytesEscPosParaImagen(bitmap, algoritmo)
}

/**
 * Any algoritmo other than 1 falls back to raster format.
 */
fun obtenerBytesEscPosParaImagen(bitmap: Bitmap, algoritmo: Int): ByteArray {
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
    // A bitmap no wider than the limit is returned as is, not copied.
    if (bitmap.width > maximoAncho) {
        return redimensionarBitmapManteniendoProporcion(bitmap, maximoAncho)
    }
    return bitmap
}
