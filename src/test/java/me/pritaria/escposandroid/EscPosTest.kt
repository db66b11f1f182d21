/*
 * Robolectric tests for convertirJsonAOperacionesESCPOS. Operations are written as JSON and passed
 * through Gson as the server would do. The resulting bytes are compared with exact ESC/POS
 * sequences or decoded back. The tests cover text and control commands, argument range errors,
 * custom characters, images from a file, HTTP and base64 in raster and column formats, dithering,
 * barcodes and QR codes read back with ZXing, and unreadable images.
 */
package me.pritaria.escposandroid

import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO

/** Con gráficos nativos, BitmapFactory decodifica como en un teléfono y devuelve null si no puede. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class EscPosTest {
    /** Las operaciones llegan en JSON, como al servidor: Gson entrega los números como Double. */
    private fun convertir(vararg operaciones: String) = convertirJsonAOperacionesESCPOS(
        Gson().fromJson(operaciones.joinToString(",", "[", "]"), Array<OperacionEscPos>::class.java)
    )

    /**
     * argumentos is pasted raw into the JSON array, so string arguments must carry their own
     * quotes, as in "\"Hola\"".
     */
    private fun op(nombre: String, argumentos: String = "") = """{"nombre":"$nombre","argumentos":[$argumentos]}"""

    /**
     * Int to Byte keeps the low 8 bits, so values such as 0xF1 or 200 can be written as Int and
     * become negative bytes.
     */
    private fun bytes(vararg valores: Int) = ByteArray(valores.size) { valores[it].toByte() }

    /** Un PNG de ancho x alto con los primeros `negros` pixeles de cada fila en negro y el resto del color dado. */
    private fun png(ancho: Int, alto: Int, negros: Int, resto: Int = 0xFFFFFF): ByteArray {
        val imagen = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until alto) for (x in 0 until ancho) imagen.setRGB(x, y, if (x < negros) 0 else resto)
        return ByteArrayOutputStream().also { ImageIO.write(imagen, "png", it) }.toByteArray()
    }

    private fun base64(png: ByteArray) = Base64.getEncoder().encodeToString(png)

    /** Los pixeles de un GS v 0, negros a partir de sus bits, con el ancho y alto de su encabezado. */
    private fun pixelesDeRaster(raster: ByteArray): Triple<Int, Int, IntArray> {
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0), raster.copyOf(4))
        // Header bytes 4 to 7 hold the width in bytes and the height, low byte first. For example,
        // bytes 2 and 0 give 2 bytes per row, which is 16 pixels.
        val bytesPorFila = (raster[4].toInt() and 0xFF) + 256 * raster[5]
        val alto = (raster[6].toInt() and 0xFF) + 256 * raster[7]
        val ancho = bytesPorFila * 8
        val pixeles = IntArray(ancho * alto) {
            // Pixel it lies in row it / ancho, at byte (it % ancho) / 8 of that row and bit 7 - it
            // % 8. In a 16-wide image, pixel 9 is row 0, byte 1, bit 6.
            val bit = (raster[8 + (it / ancho) * bytesPorFila + (it % ancho) / 8].toInt() shr (7 - it % 8)) and 1
            // Black is opaque 0xFF000000 and white is -1, that is 0xFFFFFFFF, the ARGB form that
            // RGBLuminanceSource reads.
            if (bit == 1) 0xFF000000.toInt() else -1
        }
        return Triple(ancho, alto, pixeles)
    }

    @Test
    fun operacionesDeTextoYControl() {
        // Each expected group follows its operation in order. For example, Pulso 48,100,200 gives
        // 27 112 48 100 200, and EstablecerTamañoFuente 2,3 gives 29 33 0x12, with width minus one
        // in the high nibble and height minus one in the low. Mixed argument forms such as "true",
        // 0 and false exercise the coercions.
        assertArrayEquals(
            bytes(27, 64, 'H'.code, 'o'.code, 'l'.code, 'a'.code, 27, 112, 48, 100, 200, 29, 86, 65, 3, 27, 109,
                27, 100, 2, 27, 116, 16, 0xF1, 27, 97, 1, 29, 33, 0x12, 27, 45, 1, 27, 69, 1,
                27, 123, 0, 27, 86, 1, 29, 66, 0, 27, 77, 1, 28, 38, 28, 46, 27, 66, 3, 2,
                27, 67, 2, 1, 3, 29, 76, 44, 1, 29, 80, 180, 60, 27, 51, 30),
            convertir(op("Iniciar"), op("EscribirTexto", "\"Hola\""), op("Pulso", "48,100,200"), op("Corte", "3"),
                op("CorteParcial"), op("Feed", "2"), op("TextoSegunPaginaDeCodigos", "16,\"ISO-8859-1\",\"ñ\""),
                op("EstablecerAlineacion", "1"), op("EstablecerTamañoFuente", "2,3"), op("EstablecerSubrayado", "true"),
                op("EstablecerEnfatizado", "\"true\""), op("EstablecerModoDeImpresionAlReves", "0"),
                op("EstablecerRotacionDe90Grados", "1"), op("EstablecerImpresionBlancoYNegroInversa", "false"),
                op("EstablecerFuente", "1"), op("HabilitarElModoDeCaracteresChinos"), op("DeshabilitarElModoDeCaracteresChinos"),
                op("Beep", "3,2"), op("BeepAndAlarm", "2,1,3"), op("EstablecerMargen", "300"),
                op("EstablecerUnidades", "180,60"), op("EstablecerAlturaLinea", "30"))
        )
    }

    @Test
    fun lasReglasRechazanArgumentosFueraDeRango() {
        // Each rule is checked by its exact message, so rewording a message breaks its case here.
        mapOf(
            op("EstablecerAlineacion", "3") to "Alineación debe ser 0,1 o 2 pero 3",
            op("Pulso", "50,1,1") to "El pin debe ser 48 o 49 pero 50",
            op("EstablecerTamañoFuente", "1,9") to "el multiplicadorAlto debe estar entre 1 y 8 pero 9",
            op("EstablecerFuente", "2") to "Fuente debe ser 0 o 1 pero 2",
            op("BeepAndAlarm", "1,1,4") to "Modo de notificación puede ser 1, 2 o 3 pero 4",
        ).forEach { (operacion, mensaje) ->
            assertEquals(mensaje, assertThrows(IllegalArgumentException::class.java) { convertir(operacion) }.message)
        }
    }

    @Test
    fun caracteresPersonalizados() {
        // The 3-row drawing "10\n01\n11" is 2 columns wide. Column 0 has rows 0 and 2 set, giving
        // 0xA0; column 1 has rows 1 and 2 set, giving 0x60. The other two bytes of each column are
        // zero because rows 8 and beyond are empty.
        assertArrayEquals(
            bytes(27, 37, 1, 27, 38, 3, 65, 65, 2, 0xA0, 0, 0, 0x60, 0, 0, 27, 37, 0),
            convertir(op("HabilitarCaracteresPersonalizados"), op("DefinirCaracterPersonalizado", """"A","10\n01\n11""""),
                op("DeshabilitarCaracteresPersonalizados"))
        )
    }

    @Test
    fun imagenesDeArchivoDeInternetYEnBase64() {
        val imagen = png(16, 2, negros = 8)
        val archivo = File.createTempFile("imagen", ".png").apply { writeBytes(imagen) }
        // Port 0 lets the system choose a free port, which is read back from address.port to build
        // the URL.
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        servidor.createContext("/imagen.png") { it.sendResponseHeaders(200, imagen.size.toLong()); it.responseBody.use { cuerpo -> cuerpo.write(imagen) } }
        servidor.start()
        try {
            val url = "http://127.0.0.1:${servidor.address.port}/imagen.png"
            for ((operacion, origen) in listOf("CargarImagenLocalEImprimir" to archivo.path, "DescargarImagenDeInternetEImprimir" to url, "ImprimirImagenEnBase64" to base64(imagen))) {
                // A 16 x 2 image with its left half black becomes 2 bytes per row, 0xFF then 0x00,
                // for all three sources.
                assertArrayEquals(operacion, bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0xFF, 0, 0xFF, 0),
                    convertir(op(operacion, """"$origen",384,0,false""")))
            }
        } finally {
            servidor.stop(0)
        }
        // Más ancha que el máximo: se reduce a 8 x 1 manteniendo la proporción
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0xF0),
            convertir(op("ImprimirImagenEnBase64", """"${base64(imagen)}",8,0,false""")))
    }

    @Test
    fun imagenEnFormatoDeColumnas() {
        val columnas = convertir(op("ImprimirImagenEnBase64", """"${base64(png(16, 2, negros = 8))}",384,1,false"""))
        // Column format expects ESC 3 24 for line spacing, then ESC * 33 with 16 columns (16, 0)
        // and three bytes of 24 dots per column. The 2 image rows fill the top two bits, 0xC0, in
        // the 8 black columns, followed by zeros for the 8 white ones, then LF and ESC 2.
        val esperado = bytes(27, 51, 24, 27, 42, 33, 16, 0) +
                ByteArray(8 * 3) { if (it % 3 == 0) 0xC0.toByte() else 0 } + ByteArray(8 * 3) + bytes(10, 27, 50)
        assertArrayEquals(esperado, columnas)
    }

    @Test
    fun elDitheringDeUnGrisMedioDaPuntosNegrosYBlancos() {
        val gris = base64(png(16, 16, negros = 0, resto = 0x808080))
        val pixeles = pixelesDeRaster(convertir(op("ImprimirImagenEnBase64", """"$gris",384,0,true"""))).third
        // A 16 x 16 mid-gray image has 256 pixels. Requiring 64 to 192 of them to be white, a
        // quarter to three quarters, checks that dithering mixes both colors without fixing its
        // pattern.
        assertTrue(pixeles.count { it == -1 } in 64..192)
    }

    @Test
    fun codigosDeBarrasYQrSeLeenDeVuelta() {
        for ((operacion, formato) in listOf(
            op("ImprimirCodigoDeBarrasCode128", """"ESCPOS-123",80,300,0""") to BarcodeFormat.CODE_128,
            op("ImprimirCodigoQr", """"ESCPOS-123",200,1,0""") to BarcodeFormat.QR_CODE,
        )) {
            // The raster is rebuilt as ARGB pixels and decoded by ZXing, so this test depends on
            // the printed code being readable, not on its exact bytes.
            val (ancho, alto, pixeles) = pixelesDeRaster(convertir(operacion))
            val leido = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(ancho, alto, pixeles))))
            assertEquals(formato, leido.barcodeFormat)
            assertTrue(leido.text, leido.text in operacion)
        }
    }

    @Test
    fun unaImagenQueNoSePuedeLeerFallaConSuMensaje() {
        for ((operacion, mensaje) in listOf(
            op("CargarImagenLocalEImprimir", """"/no/existe.png",384,0,false""") to "Error leyendo imagen /no/existe.png del almacenamiento",
            op("DescargarImagenDeInternetEImprimir", """"http://127.0.0.1:1/x.png",384,0,false""") to "Error descargando imagen http://127.0.0.1:1/x.png",
        )) {
            // The missing file and a connection to port 1 on localhost both fail. Each must
            // surface as IllegalArgumentException with its source in the message.
            assertEquals(mensaje, assertThrows(IllegalArgumentException::class.java) { convertir(operacion) }.message)
        }
    }
}
