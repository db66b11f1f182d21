/*
 * Tests for the license signature helpers, using a fresh 2048-bit RSA pair per test instance. Keys
 * round-trip through Base64, and a signature verifies only its own message. Malformed or
 * foreign-signed licenses are rejected, and date ranges include both of their ends.
 */
package me.pritaria.escposandroid

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FirmasDigitalesTest {
    private val par = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    private fun codificar(texto: String) = Base64.encodeToString(texto.toByteArray(), Base64.DEFAULT)

    @Test
    fun firmarYVerificar() {
        val clavePrivada = obtenerClavePrivada(Base64.encodeToString(par.private.encoded, Base64.DEFAULT))
        val clavePublica = obtenerClavePublica(Base64.encodeToString(par.public.encoded, Base64.DEFAULT))
        val firma = firmarMensaje("clave__2024-01-01__2024-12-31", clavePrivada)
        assertTrue(verificarFirma("clave__2024-01-01__2024-12-31", firma, clavePublica))
        // Changing only the end date invalidates the signature, so the dates inside a license
        // cannot be edited without signing it again.
        assertFalse(verificarFirma("clave__2024-01-01__2099-12-31", firma, clavePublica))
    }

    @Test
    fun laLicenciaRechazaLoQueNoEstaFirmadoConSuClave() {
        val mensaje = "clave__2000-01-01__2999-12-31"
        val firmaAjena = firmarMensaje(mensaje, par.private).trim()
        // The cases are: empty, not Base64, no ### separator, three parts, and a well-formed
        // license signed with this test's key instead of the key laLicenciaEsValida checks.
        for (licencia in listOf("", "%%% no es base64", codificar("sin separador"), codificar("a###b###c"), codificar("$mensaje###$firmaAjena"))) {
            assertFalse(licencia, laLicenciaEsValida(licencia))
        }
    }

    @Test
    fun elRangoDeFechasIncluyeSusDosExtremos() {
        val dia = 24 * 60 * 60 * 1000L
        val formato = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Dates are formatted in the default locale and time zone around the current moment, so
        // today is checked against ranges built around it.
        val (ayer, hoy, manana) = listOf(-dia, 0L, dia).map { formato.format(Date(System.currentTimeMillis() + it)) }
        assertTrue(fechaActualDentroDeRango(hoy, hoy))
        assertTrue(fechaActualDentroDeRango(ayer, manana))
        assertFalse(fechaActualDentroDeRango(manana, manana))
        assertFalse(fechaActualDentroDeRango(ayer, ayer))
    }
}
