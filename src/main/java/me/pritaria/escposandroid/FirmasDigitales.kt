/*
 * Checks a license token with RSA signatures: the Base64 token decodes to a message and its
 * signature joined by ###, and the signature is verified with SHA256withRSA against an embedded
 * X.509 public key. The message is then split on __ into three fields, the last two being start
 * and end dates. The license passes only when the signature verifies and today's yyyy-MM-dd date
 * lies within those dates. No state is shared between calls.
 */
package me.pritaria.escposandroid

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun obtenerClavePrivada(clavePrivadaBase64: String): PrivateKey {
    // Expects Base64 of a PKCS#8 DER key; a malformed string makes decode or generatePrivate
    // throw.
    val claveBytes = Base64.decode(clavePrivadaBase64, Base64.DEFAULT)
    val spec = PKCS8EncodedKeySpec(claveBytes)
    val kf = KeyFactory.getInstance("RSA")
    return kf.generatePrivate(spec)
}
    
// Función para obtener la clave pública
fun obtenerClavePublica(clavePublicaBase64: String): PublicKey {
    val claveBytes = Base64.decode(clavePublicaBase64, Base64.DEFAULT)
    val spec = X509EncodedKeySpec(claveBytes)
    val kf = KeyFactory.getInstance("RSA")
    return kf.generatePublic(spec)
}

// Función para firmar un mensaje
fun firmarMensaje(mensaje: String, clavePrivada: PrivateKey): String {
    val firma = Signature.getInstance("SHA256withRSA")
    firma.initSign(clavePrivada)
    firma.update(mensaje.toByteArray())
    val firmaFirmada = firma.sign()
    // The signature is returned as Base64 so it can travel as text, as laLicenciaEsValida expects
    // after ###.
    return Base64.encodeToString(firmaFirmada, Base64.DEFAULT)
}

// Función para verificar una firma
fun verificarFirma(mensaje: String, firmaBase64: String, clavePublica: PublicKey): Boolean {
    val firma = Signature.getInstance("SHA256withRSA")
    firma.initVerify(clavePublica)
    firma.update(mensaje.toByteArray())
    val firmaBytes = Base64.decode(firmaBase64, Base64.DEFAULT)
    return firma.verify(firmaBytes)
}

// Función que revisa de punta a punta la licencia
fun laLicenciaEsValida(licenciaCodificadaEnBase64: String): Boolean {
    // Empty input is rejected before any decoding.
    if (licenciaCodificadaEnBase64.isEmpty()) return false;
    try {
        val licenciaDecodificada = String(Base64.decode(licenciaCodificadaEnBase64, Base64.DEFAULT))
        // Este tiene la forma mensaje + ### + firma
        val planoYFirmado = licenciaDecodificada.split("###")
        Log.d("LICENCIA_", "Licencia decodificada, plano y firmado en ${planoYFirmado.size} partes")
        // A message or signature that itself contains ### gives more than two parts and is
        // rejected.
        if (planoYFirmado.size != 2) return false;
        val mensajePlano = planoYFirmado[0];
        val firma = planoYFirmado[1];
        val clavePublica = obtenerClavePublica("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvRBzuwXTgZd/EeDmtmDpbF5jLZ5U4RPNkV3w1wTSO8kkeg1oUJbNCwt3YSGc/AdoJKB7c0fUq6ooXs5c6v8Qs1SHF5KiGXsJzrGIY7qd6YTfghQJp3vXEbjsOvMNb9veZoP9aSGVwCj+ojsbWDw6FE9lm003PTzElHSRnMmYfOyxc4dp6uGIKBRKrHGYHBB8H8zAftusaVNN61XG4dRiPPgB15fNHyAxzl0yZLPAZRO07W4kdBN9t+gJzkkWRH2qJ3//C2f1EfJpffBJUZhMG02060BUB8/pWSIR5pv95ydYDR6QrY80G3CAtUiyck1HUkqYctBXvajfkAy4BD7B8wIDAQAB");
        val esValida = verificarFirma(mensajePlano, firma, clavePublica);
        Log.d("LICENCIA_", "Mensaje plano y firma revisados")
        if (!esValida) return false;
        // Only the second and third fields are read, as dates; the first is not used here.
        val claveApiConFechas = mensajePlano.split("__")
        if (claveApiConFechas.size != 3) return false;
        val fechaInicio = claveApiConFechas[1]
        Log.d("LICENCIA_", "Inicio ${fechaInicio} fin ${claveApiConFechas[2]}")
        val fechaFin = claveApiConFechas[2]
        return fechaActualDentroDeRango(fechaInicio, fechaFin);
    } catch(e: Exception) {
        Log.d("LICENCIA_ESCPOS", "Excepción revisando licencia: ${e.message}")
        return false;
    }

}

fun fechaActualDentroDeRango(fechaInicio: String, fechaFin: String): Boolean {
    // Define un formato de fecha. Asegúrate de que coincida con el formato de tus fechas.
    val formato = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    
    // Convierte la fecha actual a una cadena con el formato "yyyy-MM-dd"
    val fechaActual = Date()
    val fechaActualFormateada = formato.format(fechaActual)
    
    println("Fecha actual: $fechaActualFormateada")
    
    // Plain string comparison orders correctly for zero-padded yyyy-MM-dd values, and both bounds
    // are inclusive, so a current date equal to either bound passes.
    return fechaActualFormateada >= fechaInicio && fechaActualFormateada <= fechaFin;
}
