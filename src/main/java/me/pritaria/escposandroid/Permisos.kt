package me.pritaria.escposandroid

import android.Manifest
import android.os.Build

/**
 * Devuelve el listado de permisos dependiendo de qué versión de Android estemos
 * utilizando.
 * Genera una lista nueva en cada llamada
 */
fun obtenerPermisos(): List<String> {
    val permisos = mutableListOf<String>()
    // Bluetooth es necesario a partir de la versión 31
    if (Build.VERSION.SDK_INT >= 31) {
        permisos.add(Manifest.permission.BLUETOOTH_CONNECT)
        permisos.add(Manifest.permission.BLUETOOTH_SCAN)
    }
    // Las notificaciones son necesarias en la versión 33
    if (Build.VERSION.SDK_INT >= 33) {
        permisos.add(Manifest.permission.POST_NOTIFICATIONS)
    }

    return permisos
}
