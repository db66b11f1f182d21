/*
 * HTTP print endpoint on NanoHTTPD. serve reads the raw body, parses it with Gson, checks the
 * serial, converts the operations, resolves the printer address from the device table and sends
 * the bytes over Bluetooth. Each handled outcome comes back as UTF-8 plain text with a matching
 * status.
 */
package me.pritaria.escposandroid

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.IOException

/**
 * Shared by the server, the service notification text and the main screen.
 */
const val PuertoServidor = 8000

/**
 * Recibe en POST /imprimir un ImpresionConNombre en JSON, revisa la licencia, convierte las operaciones
 * y las envía por Bluetooth a la impresora registrada con ese nombre.
 */
class SimpleServer(context: Context) : NanoHTTPD(PuertoServidor) {
    private val db = AyudanteBaseDeDatos(context)

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST || session.uri != "/imprimir") {
            return respuesta(Response.Status.NOT_FOUND, "Envía los trabajos con POST a /imprimir")
        }
        // JSON va en UTF-8; parseBody de NanoHTTPD lo leería como ASCII si el cliente no indica charset
        val cuerpo = ByteArray(session.headers["content-length"]?.toIntOrNull() ?: 0)
        // A missing or non-numeric content-length gives an empty array, so nothing is read. Gson
        // then returns null for the empty string, which produces the empty-body response.
        // readFully blocks until the declared length has arrived.
        DataInputStream(session.inputStream).readFully(cuerpo)
        try {
            val impresion = Gson().fromJson(String(cuerpo, Charsets.UTF_8), ImpresionConNombre::class.java)
                ?: return respuesta(Response.Status.BAD_REQUEST, "JSON inválido: el cuerpo está vacío")
            if (!laLicenciaEsValida(impresion.serial)) {
                return respuesta(Response.Status.FORBIDDEN, "Licencia inválida: no se imprimió nada")
            }
            // Conversion runs before the printer lookup, so bad operations are reported even for
            // an unknown printer. IllegalArgumentException from the argument rules falls to the
            // generic catch and returns 400.
            val bytes = convertirJsonAOperacionesESCPOS(impresion.operaciones)
            val direccion = db.obtenerDireccionPorNombre(impresion.nombreImpresora)
                ?: return respuesta(Response.Status.NOT_FOUND, "Impresora desconocida: ${impresion.nombreImpresora}")
            try {
                // Only an IOException from connecting or writing maps to 503; any other exception
                // here reaches the outer catch as 400.
                BluetoothHelper(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(direccion)).conectarYEnviar(bytes)
            } catch (e: IOException) {
                return respuesta(Response.Status.SERVICE_UNAVAILABLE, "Error de Bluetooth con ${impresion.nombreImpresora}: ${e.message}")
            }
            return respuesta(Response.Status.OK, "Impreso en ${impresion.nombreImpresora}")
        } catch (e: JsonParseException) {
            return respuesta(Response.Status.BAD_REQUEST, "JSON inválido: ${e.message}")
        } catch (e: Exception) {
            return respuesta(Response.Status.BAD_REQUEST, "Error en las operaciones: ${e.message}")
        }
    }

    private fun respuesta(estado: Response.Status, mensaje: String): Response {
        return newFixedLengthResponse(estado, "text/plain; charset=utf-8", mensaje)
    }
}
