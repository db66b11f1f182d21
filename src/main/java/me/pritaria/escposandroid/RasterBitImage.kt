package me.pritaria.escposandroid

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Establece un bit a 1 o 0 según la posición (MSB index)
 */
fun establecerBitSegunMSB(b: Byte, msbIndex: Int, value: Boolean): Byte {
    // msbIndex 0 is the leftmost bit: setting index 0 on 0 gives 0x80, and index 7 gives 0x01.
    if (msbIndex < 0 || msbIndex > 7) {
        throw IllegalArgumentException("El índice debe estar entre 0 (MSB) y 7 (LSB).")
    }

    // Ajustar el índice para el orden normal de los bits
    val lsbIndex = 7 - msbIndex
    val mask = 1 shl lsbIndex  // Crear una máscara en la posición indicada
    val bitToSet = if (value) 1 else 0

    // Limpiar el bit en la posición indicada y luego establecerlo a `value`
    return ((b.toInt() and mask.inv()) or (bitToSet shl lsbIndex)).toByte()
}


fun convertirImagenAEscalaDeGrises(imagen: Bitmap): Bitmap {
    var imagenMutable = imagen
    // A mutable input is changed in place, so the caller's bitmap is altered. Only an immutable
    // one is copied.
    if (!imagen.isMutable) {
        imagenMutable = imagen.copy(Bitmap.Config.ARGB_8888, true)
    }
    // Convertir la imagen a escala de grises
    for (y in 0 until imagenMutable.height) {
        for (indiceX in 0 until imagenMutable.width) {
            val color = imagenMutable.getPixel(indiceX, y)
            val alpha = (color shr 24) and 0xFF
            val red = (color shr 16) and 0xFF
            val green = (color shr 8) and 0xFF
            val blue = color and 0xFF

            // Fórmula de escala de grises
            val gris = (0.3 * red + 0.59 * green + 0.11 * blue).toInt()

            // Crear nuevo valor de color en escala de grises
            val nuevoColor = (alpha shl 24) or (gris shl 16) or (gris shl 8) or gris
            // The weights sum to 1, so gris stays within 0..255. Example: pure red 200 gives 60.
            // Alpha is kept so rasterBitImage can treat transparent pixels as white.
            imagenMutable.setPixel(indiceX, y, nuevoColor)
        }
    }
    return imagenMutable
}

/**
 * Builds the ESC/POS GS v 0 command: 8 header bytes, then x bytes per row, one bit per pixel, with
 * the leftmost pixel in the high bit.
 */
fun rasterBitImage(imagen: Bitmap): ByteArray {
    val ancho = imagen.width
    val alto = imagen.height
    val cantidadDeBitsEnUnByte = 8
    val densidad: Byte = 0

    // x is bytes per row. For an image 384 wide and 300 high: x=48, xL=48, xH=0, yL=44, yH=1.
    val x = ceil((ancho).toFloat() / cantidadDeBitsEnUnByte)
    val xL = x % 256
    val xH = floor(x / 256)
    val yL = (alto) % 256
    val yH = floor(alto / 256f)

    val losBytesEncabezados = byteArrayOf(
        GroupSeparator,
        vMinuscula,
        ceroComoCaracter,
        densidad,
        xL.toInt().toByte(),
        (xH.toInt().toByte()),
        yL.toByte(),
        (yH.toInt().toByte())
    )

    // Exactly header plus alto*x bytes. This holds only because every row is padded to a whole
    // byte below.
    val losBytesConvertidos = ByteArray((alto * x).toInt() + losBytesEncabezados.size)
    losBytesEncabezados.copyInto(
        losBytesConvertidos,
        0,
        0,
        losBytesEncabezados.size
    )
    var byteActual: Byte = 0
    var indiceBit = 0
    // Starts at 7 because it is incremented before each write, so the first data byte lands at
    // index 8, right after the header.
    var indiceByte = 7

    // Recorrer todos los pixeles
    for (y in 0 until alto) {
        // En cada fila, recorrer todos los pixeles
        for (indiceX in 0 until ancho) {
            // Ahora deberíamos encontrar el color del pixel y ver si es muy oscuro
            val esNegro = esPixelNegro(imagen.getPixel(indiceX, y))
            byteActual = establecerBitSegunMSB(byteActual, indiceBit, esNegro)
            indiceBit++
            if (indiceBit >= cantidadDeBitsEnUnByte) {
                // Cada 8 bits, colocamos aquel byte en su lugar y reinciamos la cuenta
                indiceBit = 0
                indiceByte++
                losBytesConvertidos[indiceByte] = byteActual
                byteActual = 0
            }
        }
        // Unfilled low bits stay 0 (white) because byteActual was reset after the previous write.
        // For width 10, each row ends with a byte holding 2 pixels.
        if (indiceBit != 0) {
            // Al final de la fila se guarda el byte incompleto
            indiceBit = 0
            indiceByte++
            losBytesConvertidos[indiceByte] = byteActual
            byteActual = 0
        }
    }
    return losBytesConvertidos
}

fun esPixelNegro(color: Int): Boolean {
    val umbralParaBlancoYNegro = 128
    val a = (color shr 24) and 0xFF
    val gris = (color shr 16) and 0xFF

    // A pixel is black only when gray is at most 128 and alpha is at least 128, so
    // transparent pixels print white.
    return if (gris > umbralParaBlancoYNegro || a < umbralParaBlancoYNegro) false else true
}

/**
 * ESC/POS bit image in column format: line spacing 24, then for each band of 24 rows ESC * 33 nL nH,
 * 3 bytes per column from top to bottom with the most significant bit on top, and a line feed.
 * The default line spacing (ESC 2) is set again at the end.
 */
fun bitImageColumnFormat(imagen: Bitmap): ByteArray {
    val buffer = ByteArrayOutputStream()
    buffer.write(byteArrayOf(Esc, '3'.code.toByte(), 24))
    for (filaInicial in 0 until imagen.height step 24) {
        buffer.write(byteArrayOf(Esc, asterisco, 33, (imagen.width % 256).toByte(), (imagen.width / 256).toByte()))
        for (indiceX in 0 until imagen.width) {
            for (byteDeColumna in 0 until 3) {
                var byteActual: Byte = 0
                for (indiceBit in 0 until 8) {
                    val y = filaInicial + byteDeColumna * 8 + indiceBit
                    val esNegro = y < imagen.height && esPixelNegro(imagen.getPixel(indiceX, y))
                    byteActual = establecerBitSegunMSB(byteActual, indiceBit, esNegro)
                }
                buffer.write(byteActual.toInt())
            }
        }
        buffer.write('\n'.code)
    }
    buffer.write(byteArrayOf(Esc, '2'.code.toByte()))
    return buffer.toByteArray()
}
