/*
 * Compose screens for the app. The main screen shows permission and server status from two State
 * values and opens ListarDispositivosActivity. A lazy list shows Bluetooth devices and reports
 * which one was tapped.
 */
package me.pritaria.escposandroid

import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import me.pritaria.escposandroid.ui.theme.HTTP2ESCPOSTheme

@Composable
fun PantallaPrincipal(permisosObtenidos: State<Boolean>, servidorIniciado: State<Boolean>) {
    val context = LocalContext.current
    HTTP2ESCPOSTheme {
        Scaffold { innerPadding ->
            Column(modifier = Modifier.padding(innerPadding).padding(16.dp)) {
                // Reading .value during composition makes these texts recompose whenever the
                // caller updates either State.
                Text(if (permisosObtenidos.value) "Permisos obtenidos" else "Faltan permisos")
                Text(if (servidorIniciado.value) "Servidor iniciado en el puerto $PuertoServidor" else "Servidor detenido")
                // Each tap launches a new ListarDispositivosActivity from the composable's own
                // context.
                Button(onClick = { context.startActivity(Intent(context, ListarDispositivosActivity::class.java)) }) {
                    Text("Buscar impresoras")
                }
            }
        }
    }
}

/**
 * Lista cada dispositivo con su nombre y dirección; tocar uno llama a onClick con él
 */
@Composable
fun Dispositivos(devices: List<BluetoothDevice>, onClick: (BluetoothDevice) -> Unit) {
    LazyColumn {
        items(devices) { device ->
            Column(modifier = Modifier.fillMaxWidth().clickable { onClick(device) }.padding(16.dp)) {
                // name can be null for a device that has not reported one, so a placeholder is
                // shown; the tests expect "(Desconocido)" for such devices.
                Text(device.name ?: "(Desconocido)")
                Text(device.address)
            }
        }
    }
}
