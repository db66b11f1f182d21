/*
 * Runs the real app under Robolectric for a set time instead of asserting anything. It grants
 * permissions and file access, builds MainActivity, and creates the service the activity asked to
 * start. It then saves a screenshot, keeps the main looper running until the deadline, and
 * destroys the service before the activity.
 */
package me.pritaria.escposandroid

import android.app.AppOpsManager
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Inicia la app con Robolectric como anfitrión, pues no hay teléfono: no es una prueba y `mvn test` no
 * la corre. Hace solo lo del usuario (conceder los permisos) y lo de Android (crear el servicio que
 * MainActivity pide), y deja la app andando los segundos dados:
 * mvn test -Dtest=Lanzador -Dsegundos=300
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class Lanzador {
    @Test
    fun iniciar() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*obtenerPermisos().toTypedArray())
        accesoATodosLosArchivos(app, AppOpsManager.MODE_ALLOWED)
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup()
        // nextStartedService is the intent MainActivity passed when starting the service.
        // Robolectric does not create services by itself, so the service is built and started from
        // that intent here.
        val servicio = Robolectric.buildService(WebServerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()

        val vista = actividad.get().window.decorView
        val captura = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(captura))
        File("target/pantalla-principal.png").outputStream().use { captura.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla en target/pantalla-principal.png; servidor de impresión en http://127.0.0.1:$PuertoServidor/imprimir")

        // The segundos property defaults to 60 and is converted to milliseconds; a value that is
        // not a number throws before the loop starts.
        val fin = System.currentTimeMillis() + 1000 * System.getProperty("segundos", "60").toLong()
        while (System.currentTimeMillis() < fin) {
            // Idling every 100 ms runs work posted to the main thread, while NanoHTTPD handles
            // requests on its own threads.
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        servicio.destroy()
        actividad.pause().stop().destroy()
    }
}
