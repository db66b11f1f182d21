/*
 * Discovers nearby Bluetooth devices, records each new one in the database helper and shows it in
 * a Compose list, where choosing an entry sends a fixed sample ESC/POS ticket to it. Discovery
 * results arrive through a broadcast receiver that fills the shared observable device list, which
 * the UI reads directly. The receiver is registered before discovery starts in onCreate and
 * unregistered in onDestroy.
 */
package me.pritaria.escposandroid

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import me.pritaria.escposandroid.ui.theme.HTTP2ESCPOSTheme

class ListarDispositivosActivity : ComponentActivity() {
    /**
     * Compose snapshot list, so each add from the receiver recomposes the device list on screen.
     */
    val bluetoothDevices = mutableStateListOf<BluetoothDevice>()
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Built during field initialization with this activity as its context.
     */
    val db = AyudanteBaseDeDatos(this)

    val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothDevice.ACTION_FOUND) {
                val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
                // Discovery can report the same device more than once, so a device already in the
                // list is skipped by equality before anything is stored.
                val maybeExisting = bluetoothDevices.indexOf(device)
                if (maybeExisting != -1) {
                    Log.d("BT_SCAN", "No agregamos ${device.address} porque ya existe")
                    return
                }
                // A device with no reported name is stored and logged with a placeholder so
                // insertion never gets a null name.
                val deviceName = device.name ?: "(Desconocido)"
                val deviceHardwareAddress = device.address
                Log.d("BT_SCAN", "Tenemos un ${deviceName} con ${deviceHardwareAddress}")
                // The database row is written before the device is added to the list, with its
                // type mapped through tipoDispositivo.
                db.insertarDatos(deviceName, device.address,tipoDispositivo(device.type))
                bluetoothDevices.add(device)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            HTTP2ESCPOSTheme {
                Scaffold { innerPadding ->
                    Column(
                        modifier = Modifier.padding(innerPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The callback receives the chosen entry and builds a new BluetoothHelper
                        // for it on every selection.
                        Dispositivos(this@ListarDispositivosActivity.bluetoothDevices) {
                            val helper = BluetoothHelper(it)
                            try {
                                // Two blocks, centered text and then a QR code, each starting with
                                // its own Iniciar and ending with a feed of 2.
                                val operaciones = arrayOf(
                                    OperacionEscPos("Iniciar", emptyList()),
                                    OperacionEscPos("EstablecerAlineacion", listOf(1)),
                                    OperacionEscPos(
                                        "EscribirTexto",
                                        listOf(
                                            "Hola mundo\n" +
                                                    "Este es un ticket de ejemplo. Si puedes leerlo entonces puedes comenzar a consumir el plugin desde cualquier lenguaje de programacion.\n\n" +
                                                    "https://autor.example/blog\n"
                                        )
                                    ),
                                    OperacionEscPos("Feed", listOf(2)),
                                    OperacionEscPos("Iniciar", emptyList()),
                                    OperacionEscPos("EstablecerAlineacion", listOf(1)),
                                    OperacionEscPos(
                                        "ImprimirCodigoQr",
                                        listOf("https://autor.example/blog", 200, 1, 0)
                                    ),
                                    OperacionEscPos("Feed", listOf(2)),
                                )
                                // The operation list is converted first, so a conversion failure
                                // stops the send and goes to the catch below.
                                val datosImpresion = convertirJsonAOperacionesESCPOS(operaciones)
                                helper.conectarYEnviar(datosImpresion)
                            } catch (e: Exception) {
                                // Any failure in conversion or sending is only logged, so the
                                // screen stays usable and another device can be tried.
                                Log.d("BT_SCAN", "Excepción: ${e.message}")
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // The user is asked to turn Bluetooth on, but this method goes on to discovery without
        // waiting for the answer.
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // Registering before startDiscovery keeps the receiver from missing the earliest
        // found-device broadcasts.
        registerReceiver(bluetoothReceiver, filter)
        bluetoothAdapter.startDiscovery()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate so the receiver is not left attached after the
        // activity is gone.
        unregisterReceiver(bluetoothReceiver)
    }
}
