/*
 * Sends a byte buffer to a Bluetooth device over an RFCOMM socket on the serial port profile, and
 * turns Android device type constants into readable labels.
 */
package me.pritaria.escposandroid

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * UUID del perfil de puerto serie (SPP), el que usan las impresoras térmicas
 */
val uuidPuertoSerie: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

class BluetoothHelper(private val device: BluetoothDevice) {
    fun conectarYEnviar(bytes: ByteArray) {
        // use closes the socket after the flush, and also when connect or write throws, so each
        // call opens and closes its own connection.
        device.createRfcommSocketToServiceRecord(uuidPuertoSerie).use { socket ->
            socket.connect()
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
        }
    }
}

fun tipoDispositivo(tipo: Int): String {
    return when (tipo) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "Clásico"
        BluetoothDevice.DEVICE_TYPE_LE -> "LE"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "Dual"
        else -> "Desconocido"
    }
}
