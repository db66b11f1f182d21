/*
 * Runs the HTTP print server as a Robolectric service and posts jobs to its local imprimir
 * endpoint. It checks two rejection paths: a job with an empty or a fake serial gets 403, and a
 * truncated JSON body gets 400 naming the failing path. A printer row and the Bluetooth connect
 * permission are set up first so the job names a known printer, and the recorded socket confirms
 * nothing was sent.
 */
package me.pritaria.escposandroid

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SimpleServerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Posts the body as JSON and returns the status with the response text; HttpURLConnection
     * fills errorStream only for error statuses, so the input stream is read otherwise.
     */
    private fun publicar(cuerpo: String): Pair<Int, String> {
        val conexion = URL("http://127.0.0.1:$PuertoServidor/imprimir").openConnection() as HttpURLConnection
        conexion.requestMethod = "POST"
        conexion.doOutput = true
        conexion.setRequestProperty("Content-Type", "application/json")
        conexion.outputStream.use { it.write(cuerpo.toByteArray()) }
        val codigo = conexion.responseCode
        return codigo to (conexion.errorStream ?: conexion.inputStream).bufferedReader().readText()
    }

    @Test
    fun unTrabajoSinLicenciaValidaSeRechazaYNoSeEnvia() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        AyudanteBaseDeDatos(app).insertarDatos("Impresora", "00:11:22:33:44:55", "Clásico")
        // The recorded sends are checked at the end to prove rejected jobs never reach this
        // device.
        val enviados = grabarSocket(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        // The service must be running before any request; the finally block destroys it even when
        // an assertion fails.
        val servicio = Robolectric.buildService(WebServerService::class.java).create().startCommand(0, 1)
        try {
            val trabajo = """{"operaciones":[{"nombre":"EscribirTexto","argumentos":["Hola"]}],"nombreImpresora":"Impresora","serial":"%s"}"""
            val falsa = android.util.Base64.encodeToString("clave__2020-01-01__2999-12-31###Zmlyb2E=".toByteArray(), android.util.Base64.NO_WRAP)
            // An empty serial and a Base64-encoded fake must both be refused the same way.
            for (serial in listOf("", falsa)) {
                val (codigo, respuesta) = publicar(trabajo.format(serial))
                assertEquals(403, codigo)
                assertTrue(respuesta, respuesta.startsWith("Licencia inválida"))
            }
            // Sin charset en Content-Type el cuerpo se lee igual en UTF-8
            val (codigo, respuesta) = publicar("{\"operaciones\": [{\"tamaño\": ")
            assertEquals(400, codigo)
            // The reported path must keep the accented key intact, which only holds if the body
            // was decoded as UTF-8.
            assertTrue(respuesta, respuesta.startsWith("JSON inválido") && respuesta.endsWith("\$.operaciones[0].tamaño"))
            assertEquals(0, enviados.size())
        } finally {
            servicio.destroy()
        }
    }
}
