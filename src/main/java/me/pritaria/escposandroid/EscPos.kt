/*
 * Converts an ordered list of named operations, each with positional arguments, into a single
 * ESC/POS byte stream. One shared in-memory buffer collects output, and each operation is matched
 * by exact, case-sensitive name against a chain of independent checks; a name that matches nothing
 * adds no bytes. Text and formatting operations write short fixed command sequences. Image,
 * barcode and QR operations first obtain a bitmap, then pass it to a common rasterizing function
 * with a width, a dithering flag and an algorithm number. Any failed argument conversion or
 * `require` check throws and ends the whole conversion, so no partial output is returned.
 */
package me.pritaria.escposandroid

import android.graphics.BitmapFactory
import com.google.zxing.WriterException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset

/**
 * ASCII escape character (27); it is the first byte of most command sequences written below.
 */
const val Esc: Byte = 27
/**
 * ASCII '@' (64); written right after Esc by the "Iniciar" operation to make the printer
 * initialize command.
 */
const val Arroba: Byte = 64
/**
 * ASCII file separator (28); it is the prefix of the Chinese character mode commands below.
 */
const val FormSeparator: Byte = 28
/**
 * ASCII group separator (29); it is the prefix of the cut, character size, inverse printing,
 * margin and motion unit commands below.
 */
const val GroupSeparator: Byte = 29
/**
 * ASCII code of '*' (42).
 */
const val asterisco: Byte = 42
/**
 * ASCII code of '0' (48).
 */
const val ceroComoCaracter: Byte = 48
/**
 * ASCII code of 'v' (118).
 */
const val vMinuscula: Byte = 118

/**
 * Convierte un arreglo de operaciones, donde cada una tiene un nombre y argumentos, a los bytes ESC/POS correspondientes
 */
@Throws(WriterException::class, IOException::class)
fun convertirJsonAOperacionesESCPOS(operaciones: Array<OperacionEscPos>): ByteArray {
    // Each operation's bytes are appended in input order, so a style command only affects text and
    // images that come after it in the array. The buffer is returned only once every operation has
    // been converted.
    val buffer = ByteArrayOutputStream()
    // The checks are separate `if` statements rather than an `else` chain, but the names are all
    // distinct, so at most one branch runs for a given operation.
    for (operacion in operaciones) {
        if (operacion.nombre == "Iniciar") {
            buffer.write(byteArrayOf(Esc, Arroba))
        }
        if (operacion.nombre == "EscribirTexto") {
            // Kotlin's `toByteArray()` with no argument encodes as UTF-8 and sends no code page
            // command. For text in a specific printer code page, use "TextoSegunPaginaDeCodigos"
            // instead.
            buffer.write(operacion.argumentos[0].toString().toByteArray())
        }
        if (operacion.nombre == "Pulso") {
            val pin = convertirAnyAEntero(operacion.argumentos[0])
            val milisegundosDeDuracion = convertirAnyAEntero(operacion.argumentos[1])
            val milisegundosDeEspera = convertirAnyAEntero(operacion.argumentos[2])
            // Only 48 or 49, the ASCII codes of '0' and '1', are accepted as the pin. The two
            // timing values are not range-checked, and `toByte()` keeps only their low 8 bits, so
            // 300 is sent as 44.
            require(pin == 48 || pin == 49) { "El pin debe ser 48 o 49 pero $pin" }
            buffer.write(byteArrayOf(Esc, 'p'.code.toByte(), pin.toByte(), milisegundosDeDuracion.toByte(), milisegundosDeEspera.toByte()))
        }
        if (operacion.nombre == "CorteParcial") {
            // ESC m takes no parameter byte.
            buffer.write(byteArrayOf(Esc, 'm'.code.toByte()))
        }
        if (operacion.nombre == "Corte") {
            val lineasAAlimentar = convertirAnyAEntero(operacion.argumentos[0])
            // GS V with mode byte 65 takes a fourth byte, the feed amount. That amount is
            // truncated to 8 bits like every other `toByte()` here.
            buffer.write(byteArrayOf(GroupSeparator, 'V'.code.toByte(), 65, lineasAAlimentar.toByte()))
        }
        if (operacion.nombre == "Feed") {
            // `first()` throws on an empty argument list, so a missing line count fails instead of
            // defaulting to zero.
            val saltosDeLinea = convertirAnyAEntero(operacion.argumentos.first())
            buffer.write(byteArrayOf(Esc, 'd'.code.toByte(), saltosDeLinea.toByte()))
        }
        if (operacion.nombre == "TextoSegunPaginaDeCodigos") {
            // Arguments are the code page number, a Java charset name and the text.
            val numeroPagina = convertirAnyAEntero(operacion.argumentos[0])
            val codificacion = operacion.argumentos[1].toString()
            val textoACodificar = operacion.argumentos[2].toString()
            // The ESC t page number and the charset used to encode the text are both supplied by
            // the caller and never checked against each other. If they disagree, the printer shows
            // the wrong glyphs. `Charset.forName` throws on an unknown or unsupported charset
            // name.
            buffer.write(byteArrayOf(Esc, 't'.code.toByte(), numeroPagina.toByte())
                    + textoACodificar.toByteArray(Charset.forName(codificacion)))
        }
        if (operacion.nombre == "EstablecerAlineacion") {
            val alineacionAEstablecer = convertirAnyAEntero(operacion.argumentos[0])
            // Only 0, 1 or 2 is accepted, and the value is written unchanged as the parameter of
            // ESC a.
            require(alineacionAEstablecer == 0 || alineacionAEstablecer == 1 || alineacionAEstablecer == 2) { "Alineación debe ser 0,1 o 2 pero $alineacionAEstablecer" }
            buffer.write(byteArrayOf(Esc, 'a'.code.toByte(), alineacionAEstablecer.toByte()))
        }
        if (operacion.nombre == "EstablecerTamañoFuente") {
            val multiplicadorAncho = convertirAnyAEntero(operacion.argumentos[0])
            val multiplicadorAlto = convertirAnyAEntero(operacion.argumentos[1])
            // Both multipliers must be between 1 and 8 inclusive, because each one must fit in a
            // 3-bit field of the size byte.
            require(1 <= multiplicadorAncho && multiplicadorAncho < 9) { "el multiplicadorAncho debe estar entre 1 y 8 pero $multiplicadorAncho" }
            require(1 <= multiplicadorAlto && multiplicadorAlto < 9) { "el multiplicadorAlto debe estar entre 1 y 8 pero $multiplicadorAlto" }
            // Width goes into the high nibble and height into the low nibble. For example, width 2
            // and height 3 give (2-1)*16 + (3-1) = 16 + 2 = 18 (0x12), which is sent after GS !.
            val byteAncho: Int = (multiplicadorAncho - 1) * 16
            val byteAlto: Int = multiplicadorAlto - 1;
            val byteCompleto: Int = byteAncho + byteAlto;
            buffer.write(byteArrayOf(GroupSeparator, '!'.code.toByte(), byteCompleto.toByte()))
        }
        if (operacion.nombre == "EstablecerSubrayado") {
            val subrayar = convertirAnyABooleano(operacion.argumentos[0])
            // Each boolean toggle in this group writes a single 1 or 0 parameter byte after its
            // two-byte command prefix.
            buffer.write(byteArrayOf(Esc, '-'.code.toByte(), if (subrayar) 1 else 0))
        }
        if (operacion.nombre == "EstablecerEnfatizado") {
            val bold = convertirAnyABooleano(operacion.argumentos[0])
            buffer.write(byteArrayOf(Esc, 'E'.code.toByte(), if (bold) 1 else 0))
        }
        if (operacion.nombre == "EstablecerModoDeImpresionAlReves") {
            val modoDeImpresionAlReves = convertirAnyABooleano(operacion.argumentos[0])
            // ESC { turns upside-down printing on or off with a 1 or 0 byte.
            buffer.write(byteArrayOf(Esc, '{'.code.toByte(), if (modoDeImpresionAlReves) 1 else 0))
        }
        if (operacion.nombre == "EstablecerRotacionDe90Grados") {
            val rotar = convertirAnyABooleano(operacion.argumentos[0])
            // ESC V turns 90-degree rotation on or off with a 1 or 0 byte.
            buffer.write(byteArrayOf(Esc, 'V'.code.toByte(), if (rotar) 1 else 0))
        }
        if (operacion.nombre == "EstablecerImpresionBlancoYNegroInversa") {
            val imprimirInversa = convertirAnyABooleano(operacion.argumentos[0])
            // GS B turns inverse (white on black) printing on or off with a 1 or 0 byte.
            buffer.write(byteArrayOf(GroupSeparator, 'B'.code.toByte(), if (imprimirInversa) 1 else 0))
        }
        if (operacion.nombre == "EstablecerFuente") {
            val fuenteAEstablecer = convertirAnyAEntero(operacion.argumentos[0])
            // Only fonts 0 and 1 are accepted for ESC M.
            require(fuenteAEstablecer == 0 || fuenteAEstablecer == 1) { "Fuente debe ser 0 o 1 pero $fuenteAEstablecer" }
            buffer.write(byteArrayOf(Esc, 'M'.code.toByte(), fuenteAEstablecer.toByte()))
        }
        if (operacion.nombre == "HabilitarCaracteresPersonalizados") {
            // ESC % with 1 switches to user-defined characters, the ones loaded by
            // "DefinirCaracterPersonalizado"; ESC % with 0 below switches back.
            buffer.write(byteArrayOf(Esc, '%'.code.toByte(), 1))
        }
        if (operacion.nombre == "DeshabilitarCaracteresPersonalizados") {
            buffer.write(byteArrayOf(Esc, '%'.code.toByte(), 0))
        }
        if (operacion.nombre == "DeshabilitarElModoDeCaracteresChinos") {
            // These two-byte commands (FS . and FS &) take no parameters.
            buffer.write(byteArrayOf(FormSeparator, '.'.code.toByte()))
        }
        if (operacion.nombre == "HabilitarElModoDeCaracteresChinos") {
            buffer.write(byteArrayOf(FormSeparator, '&'.code.toByte()))
        }
        if (operacion.nombre == "DefinirCaracterPersonalizado") {
            // Only the first character of the first argument is used. An empty string makes
            // indexing at 0 throw.
            val caracterQueReemplaza = operacion.argumentos[0].toString()[0]
            val caracterPersonalizado = operacion.argumentos[1].toString()
            // The byte layout for the glyph comes entirely from
            // `bytesParaCaracterPersonalizadoModoHorizontal`; this branch only extracts the
            // replaced character and the definition string.
            buffer.write(bytesParaCaracterPersonalizadoModoHorizontal(caracterQueReemplaza, caracterPersonalizado))
        }
        if (operacion.nombre == "CargarImagenLocalEImprimir") {
            // The three image branches read the same four arguments in the same order: source,
            // maximum width, algorithm number and dithering flag. They differ only in how the
            // bitmap is obtained.
            val ubicacionImagen = operacion.argumentos[0].toString()
            val anchoMaximo = convertirAnyAEntero(operacion.argumentos[1])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[2])
            val aplicarDithering = convertirAnyABooleano(operacion.argumentos[3])
            // `requireNotNull` turns a null result into an IllegalArgumentException that names the
            // path, so an unreadable file stops the whole conversion.
            val bitmapSinRedimensionar =
                requireNotNull(obtenerBitmapDesdeRuta(ubicacionImagen)) { "Error leyendo imagen $ubicacionImagen del almacenamiento" }
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    anchoMaximo,
                    aplicarDithering,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "DescargarImagenDeInternetEImprimir") {
            val urlImagen = operacion.argumentos[0].toString()
            val anchoMaximo = convertirAnyAEntero(operacion.argumentos[1])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[2])
            val aplicarDithering = convertirAnyABooleano(operacion.argumentos[3])
            // The download is checked for null before decoding, so a failed fetch raises an
            // IllegalArgumentException that names the URL.
            val imagen = descargarImagen(urlImagen)
            requireNotNull(imagen) { "Error descargando imagen $urlImagen" }
            // `BitmapFactory.decodeByteArray` decodes the whole downloaded array, from offset 0
            // for `imagen.size` bytes.
            val bitmapSinRedimensionar = BitmapFactory.decodeByteArray(imagen, 0, imagen.size)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    anchoMaximo,
                    aplicarDithering,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirImagenEnBase64") {
            val imagenCodificadaEnBase64 = operacion.argumentos[0].toString()
            val anchoMaximo = convertirAnyAEntero(operacion.argumentos[1])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[2])
            val aplicarDithering = convertirAnyABooleano(operacion.argumentos[3])
            // Here the image source is the Base64 text itself, handed straight to
            // `obtenerBitmapDesdeBase64`.
            val bitmapSinRedimensionar = obtenerBitmapDesdeBase64(imagenCodificadaEnBase64)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    anchoMaximo,
                    aplicarDithering,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasCode39") {
            // Barcode branches create a bitmap of `ancho` by `alto` with `generarCodigo`, using a
            // format name string, then rasterize it at that same width with dithering turned off.
            val barcode = operacion.argumentos[0].toString()
            // For Code 39, height, width and algorithm come from positions 3, 4 and 5, not 1, 2
            // and 3 as in the other linear barcodes. A caller must therefore pass at least six
            // arguments here.
            val alto = convertirAnyAEntero(operacion.argumentos[3])
            val ancho = convertirAnyAEntero(operacion.argumentos[4])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[5])
            val bitmapSinRedimensionar = generarCodigo(barcode, "code39", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasCode93") {
            val barcode = operacion.argumentos[0].toString()
            val alto = convertirAnyAEntero(operacion.argumentos[1])
            val ancho = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            val bitmapSinRedimensionar = generarCodigo(barcode, "code93", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasPdf417") {
            val barcode = operacion.argumentos[0].toString()
            // PDF417 reads five arguments: content, error correction value, height, width and
            // algorithm.
            val error_correction = convertirAnyAEntero(operacion.argumentos[1])
            val alto = convertirAnyAEntero(operacion.argumentos[2])
            val ancho = convertirAnyAEntero(operacion.argumentos[3])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[4])
            val bitmapSinRedimensionar =
                generarCodigo(barcode, "pdf417", ancho, alto) // no se está usando error_correction
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasUpcA") {
            val barcode = operacion.argumentos[0].toString()
            val alto = convertirAnyAEntero(operacion.argumentos[1])
            val ancho = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            val bitmapSinRedimensionar = generarCodigo(barcode, "upca", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasUpcE") {
            val barcode = operacion.argumentos[0].toString()
            val alto = convertirAnyAEntero(operacion.argumentos[1])
            val ancho = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            val bitmapSinRedimensionar = generarCodigo(barcode, "upce", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasEan") {
            val barcode = operacion.argumentos[0].toString()
            val alto = convertirAnyAEntero(operacion.argumentos[1])
            val ancho = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            val bitmapSinRedimensionar = generarCodigo(barcode, "ean13", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasEan8") {
            val barcode = operacion.argumentos[0].toString()
            val alto = convertirAnyAEntero(operacion.argumentos[1])
            val ancho = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            val bitmapSinRedimensionar = generarCodigo(barcode, "ean8", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasTwoOfFiveITF") {
            val barcode = operacion.argumentos[0].toString()
            // ITF reads a boolean at position 1, so height, width and algorithm move to positions
            // 2, 3 and 4.
            val includesCheckDigit = convertirAnyABooleano(operacion.argumentos[1])
            val alto = convertirAnyAEntero(operacion.argumentos[2])
            val ancho = convertirAnyAEntero(operacion.argumentos[3])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[4])
            val bitmapSinRedimensionar = generarCodigo(barcode, "itf", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasCodabar") {
            val barcode = operacion.argumentos[0].toString()
            val alto = convertirAnyAEntero(operacion.argumentos[1])
            val ancho = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            val bitmapSinRedimensionar = generarCodigo(barcode, "codabar", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoDeBarrasCode128") {
            val barcode = operacion.argumentos[0].toString()
            val alto = convertirAnyAEntero(operacion.argumentos[1])
            val ancho = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            val bitmapSinRedimensionar = generarCodigo(barcode, "code128", ancho, alto)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    ancho,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "ImprimirCodigoQr") {
            // Arguments are the content, the size, an error correction number and the algorithm
            // number.
            val contenidoCodigoQr = operacion.argumentos[0].toString()
            val tamaño = convertirAnyAEntero(operacion.argumentos[1])
            val nivelCorrecionError = convertirAnyAEntero(operacion.argumentos[2])
            val algoritmo = convertirAnyAEntero(operacion.argumentos[3])
            // The QR bitmap is square: `tamaño` is used as both width and height, and again as the
            // raster width.
            val bitmapSinRedimensionar = generarCodigo(contenidoCodigoQr, "qr", tamaño, tamaño)
            buffer.write(
                convertirBitmapABytesEscPosSinImportarOrigen(
                    bitmapSinRedimensionar,
                    tamaño,
                    false,
                    algoritmo,
                )
            )
        }
        if (operacion.nombre == "Beep") {
            val cantidadSonidos = convertirAnyAEntero(operacion.argumentos[0])
            val duracion = convertirAnyAEntero(operacion.argumentos[1])
            // ESC B takes a count byte and a duration byte. Neither is range-checked, so both are
            // truncated to their low 8 bits.
            buffer.write(byteArrayOf(Esc, 'B'.code.toByte(), cantidadSonidos.toByte(), duracion.toByte()))
        }
        if (operacion.nombre == "BeepAndAlarm") {
            val cantidadSonidos = convertirAnyAEntero(operacion.argumentos[0])
            val duracion = convertirAnyAEntero(operacion.argumentos[1])
            val modoDeNotificacion = convertirAnyAEntero(operacion.argumentos[2])
            // The notification mode must be 1, 2 or 3; the count and duration follow the same
            // unchecked 8-bit rule as in "Beep".
            require(1 <= modoDeNotificacion && modoDeNotificacion < 4) { "Modo de notificación puede ser 1, 2 o 3 pero $modoDeNotificacion" }
            buffer.write(byteArrayOf(Esc,
                    'C'.code.toByte(),
                    cantidadSonidos.toByte(),
                    duracion.toByte(),
                    modoDeNotificacion.toByte()))
        }
        if (operacion.nombre == "EstablecerMargen") {
            val ancho = convertirAnyAEntero(operacion.argumentos[0])
            // Byte bajo y byte alto del margen
            val nL = (ancho % 256)
            // The margin is split into a little-endian pair. For example, 300 gives nL = 300 % 256
            // = 44 and nH = 300 / 256 = 1, so the printer rebuilds 44 + 1*256 = 300. Values of
            // 65536 or more leave nH larger than a byte, and `toByte()` wraps it.
            val nH = (ancho / 256)
            buffer.write(byteArrayOf(GroupSeparator, 'L'.code.toByte(), nL.toByte(), nH.toByte()))
        }
        if (operacion.nombre == "EstablecerUnidades") {
            val horizontal = convertirAnyAEntero(operacion.argumentos[0])
            val vertical = convertirAnyAEntero(operacion.argumentos[1])
            // GS P takes the horizontal and vertical motion units as one byte each, both unchecked
            // and truncated to 8 bits.
            buffer.write(byteArrayOf(GroupSeparator, 'P'.code.toByte(), horizontal.toByte(), vertical.toByte()))
        }
        if (operacion.nombre == "EstablecerAlturaLinea") {
            val cantidad = convertirAnyAEntero(operacion.argumentos[0])
            // ESC 3 sets line spacing from a single byte, so an amount above 255 wraps.
            buffer.write(byteArrayOf(Esc, '3'.code.toByte(), cantidad.toByte()))
        }
    }
    // An empty operations array, or one whose names all go unmatched, returns an empty byte array.
    return buffer.toByteArray()
}
