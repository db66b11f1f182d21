/*
 * Robolectric tests for MainActivity. With all-files access and every permission granted, it
 * starts WebServerService, shows both status texts and opens the device list on a tap. Without
 * them, it sends the user to the all-files settings repeatedly. After the permissions are denied,
 * it shows a toast and starts no service.
 */
package me.pritaria.escposandroid

import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import android.app.Application

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun conTodoConcedidoIniciaElServicioYAbreLaListaDeDispositivos() {
        accesoATodosLosArchivos(app, AppOpsManager.MODE_ALLOWED)
        shadowOf(app).grantPermissions(*obtenerPermisos().toTypedArray())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs work posted to the main looper before the service intent and the texts are
        // checked.
        ShadowLooper.idleMainLooper()

        assertEquals(WebServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val textos = textosEnPantalla(activity)
        assertTrue(textos.toString(), "Permisos obtenidos" in textos && "Servidor iniciado en el puerto 8000" in textos)
        tocar(activity, "Buscar impresoras")
        assertEquals(ListarDispositivosActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun sinAccesoAArchivosNiPermisosPideAjustesTresVecesYAvisaDelRechazo() {
        accesoATodosLosArchivos(app, AppOpsManager.MODE_ERRORED)
        val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Three pause and resume cycles run while access stays denied. The queue of started
        // activities is drained below to count the settings intents.
        repeat(3) { controlador.pause().resume() }
        val activity = controlador.get()
        // generateSequence stops at the first null, so this drains every queued activity intent in
        // order.
        val ajustes = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertEquals(3, ajustes.count { it.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION })

        val pedido = shadowOf(activity).lastRequestedPermission
        assertEquals(obtenerPermisos(), pedido.requestedPermissions.toList())
        // Denial is simulated by calling the result callback directly, with PERMISSION_DENIED for
        // each requested permission.
        activity.onRequestPermissionsResult(
            pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        ShadowLooper.idleMainLooper()

        assertEquals("No has concedido todos los permisos y por lo tanto no puedes usar la app", ShadowToast.getTextOfLatestToast())
        // No service intent was queued, so the server never starts once the permissions are
        // refused.
        assertNull(shadowOf(app).nextStartedService)
    }
}
