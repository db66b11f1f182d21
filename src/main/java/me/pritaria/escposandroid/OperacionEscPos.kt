/*
 * Holds an operation name and its arguments as untyped values.
 */
package me.pritaria.escposandroid

data class OperacionEscPos(val nombre: String, val argumentos: List<Any>)
