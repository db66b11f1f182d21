/*
 * Pairs an array of OperacionEscPos values with a printer name and serial, so two instances are
 * equal when their arrays hold equal elements in the same order.
 */
package me.pritaria.escposandroid

data class ImpresionConNombre(
    val operaciones: Array<OperacionEscPos>,
    val nombreImpresora: String,
    val serial: String,
) {
    // Compara el contenido del arreglo, no su referencia
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImpresionConNombre

        if (!operaciones.contentEquals(other.operaciones)) return false
        if (nombreImpresora != other.nombreImpresora) return false
        if (serial != other.serial) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses contentHashCode so the hash agrees with the content-based equals above.
        var result = operaciones.contentHashCode()
        result = 31 * result + nombreImpresora.hashCode()
        result = 31 * result + serial.hashCode()
        return result
    }
}
