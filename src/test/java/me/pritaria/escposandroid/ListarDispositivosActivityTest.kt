/*
 * Robolectric tests for the device list screen, with Bluetooth permissions granted and a named
 * test device. They check that a disabled adapter triggers an enable request and that found
 * devices are shown and stored once each. They also check that tapping a device sends a sample
 * ticket to its socket.
 */
package me.pritaria.escposandroid

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.database.DatabaseUtils
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ListarDispositivosActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val impresora = adapter.getRemoteDevice("00:11:22:33:44:55")

    @Before
    fun concederBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(impresora).setName("Impresora")
    }

    /**
     * Discovery results are simulated as ACTION_FOUND broadcasts. Idling the main looper delivers
     * them before the caller inspects the screen.
     */
    private fun encontrar(activity: ListarDispositivosActivity, vararg devices: BluetoothDevice) {
        for (device in devices) {
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pideEncenderBluetoothYRegistraCadaDispositivoUnaVez() {
        shadowOf(adapter).setEnabled(false)
        val activity = Robolectric.buildActivity(ListarDispositivosActivity::class.java).setup().get()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)

        // The same printer is reported twice, yet the screen and the table must each hold it once,
        // so two distinct devices give two rows.
        encontrar(activity, impresora, impresora, adapter.getRemoteDevice("66:77:88:99:AA:BB"))

        val textos = textosEnPantalla(activity)
        assertEquals(listOf("Impresora 00:11:22:33:44:55", "(Desconocido) 66:77:88:99:AA:BB"), textos)
        val db = AyudanteBaseDeDatos(app)
        assertEquals(2, DatabaseUtils.queryNumEntries(db.readableDatabase, "dispositivos"))
        assertEquals("00:11:22:33:44:55", db.obtenerDireccionPorNombre("Impresora"))
    }

    @Test
    fun tocarUnDispositivoLeEnviaElTicketDeEjemplo() {
        shadowOf(adapter).setEnabled(true)
        val activity = Robolectric.buildActivity(ListarDispositivosActivity::class.java).setup().get()
        encontrar(activity, impresora)
        // Recording starts after discovery and before the tap, so every byte written because of
        // the tap is captured.
        val enviados = grabarSocket(impresora)

        tocar(activity, "Impresora")

        val bytes = enviados.toByteArray()
        val texto = String(bytes, Charsets.ISO_8859_1)
        assertEquals(listOf<Byte>(27, 64), bytes.take(2))
        assertTrue(texto.contains("Hola mundo\nEste es un ticket de ejemplo."))
        // ESC @ must come first, followed somewhere by the sample text and the GS v 0 raster
        // header. ISO-8859-1 maps each byte to exactly one char, so the text search matches the
        // raw bytes.
        assertTrue("sin imagen raster", texto.contains("\u001Dv0\u0000"))
    }
}
