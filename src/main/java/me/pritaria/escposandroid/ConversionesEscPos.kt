/*
 * Coerces loosely typed JSON arguments into Int and Boolean, and builds the ESC/POS command that
 * defines a custom character from a text drawing.
 */
package me.pritaria.escposandroid

/**
 * Gson entrega los números de JSON como Double, y algunos clientes los mandan como texto; un Double
 * pasado a texto ("16.0") también se acepta.
 */
fun convertirAnyAEntero(valor: Any): Int {
    if (valor is Number) return valor.toInt()
    // Going through Double lets "16.0" parse. The fraction is truncated, so "2.9" gives 2, and
    // text that is not a number throws NumberFormatException.
    return valor.toString().toDouble().toInt()
}

/**
 * Acepta un Boolean, el texto "true" o "false", o un número, donde cualquier valor distinto de 0 es verdadero.
 */
fun convertirAnyABooleano(valor: Any): Boolean {
    if (valor is Boolean) return valor
    if (valor is Number) return valor.toDouble() != 0.0
    // Any text other than "true", ignoring case, gives false.
    return valor.toString().toBoolean()
}

/**
 * ESC & 3 c c x para definir un carácter de la fuente A (12 x 24 puntos). El dibujo llega fila por fila,
 * una línea por fila, con '1' para un punto. Cada una de las x columnas ocupa 3 bytes de arriba abajo,
 * con el bit más significativo arriba.
 */
fun bytesParaCaracterPersonalizadoModoHorizontal(caracter: Char, dibujo: String): ByteArray {
    val filas = dibujo.trim().lines().map { it.trim() }
    val x = filas.maxOf { it.length }
    require(filas.size <= 24 && x <= 12) { "El carácter debe medir como máximo 12 x 24 pero ${x} x ${filas.size}" }
    val bytes = ByteArray(6 + 3 * x)
    byteArrayOf(Esc, '&'.code.toByte(), 3, caracter.code.toByte(), caracter.code.toByte(), x.toByte()).copyInto(bytes)
    for (columna in 0 until x) {
        for (fila in filas.indices) {
            // Row r of column c goes to byte 6 + 3c + r / 8, at bit r % 8 counted from the MSB.
            // For example, row 10 of column 1 lands in byte 10 at bit position 2. A row shorter
            // than x reads as '0' through getOrNull.
            val indiceByte = 6 + columna * 3 + fila / 8
            bytes[indiceByte] = establecerBitSegunMSB(bytes[indiceByte], fila % 8, filas[fila].getOrNull(columna) == '1')
        }
    }
    return bytes
}
