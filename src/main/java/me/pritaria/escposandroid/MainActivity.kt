/*
 * Starts WebServerService as a foreground service once the runtime permissions and storage access
 * are in place. onCreate and each later onResume call
 * iniciarServidorSiTodosLosPermisosHanSidoConcedidos. On Android 11 and up it first sends the user
 * to the all-files-access settings screen, at most maximaCantidad times. Missing runtime
 * permissions go to the permission dialog, and its callback retries the start or shows a toast.
 * The two observable flags are shared with PantallaPrincipal, which recomposes when they change.
 */
package me.pritaria.escposandroid

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /**
     * Counts visits to the all-files-access settings screen. Once it reaches maximaCantidad, the
     * user is no longer sent there.
     */
    private var cantidadRequerida = 0
    private lateinit var server: SimpleServer
    /**
     * Compose state read by PantallaPrincipal, so any write here updates the screen.
     */
    private var permisosObtenidos = mutableStateOf(false)
    private var servidorIniciado = mutableStateOf(false)
    private var maximaCantidad = 3
    /**
     * Lets onResume skip the resume right after onCreate, which has already tried to start the
     * server.
     */
    private var primeraReanudacion = true
    /**
     * Registered as a property because an activity may only register result launchers before it is
     * started. The result map is ignored, and permissions are checked again with
     * checkSelfPermission.
     */
    val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            if (!todosLosPermisosPermitidos()) {
                Toast.makeText(
                    this,
                    "No has concedido todos los permisos y por lo tanto no puedes usar la app",
                    Toast.LENGTH_LONG
                ).show()
                return@registerForActivityResult
            } else {
                iniciarServidorSiTodosLosPermisosHanSidoConcedidos()
            }
        }

    private fun puedeAccederAlAlmacenamiento(): Boolean {
        // Below Android 6.0, permissions are granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // En Android 6.0 a Android 10 es necesario el permiso WRITE_EXTERNAL_STORAGE
            return ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
        // From Android 11, storage access is the all-files-access grant rather than a runtime
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
        }
        return true
    }

    private fun todosLosPermisosPermitidos(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        val permisos = obtenerPermisos()
        // Keeps only the permissions that are not granted. An empty list, which includes the case
        // where obtenerPermisos returns nothing, means everything is allowed.
        val missingPermissions = permisos.filter { permiso ->
            return@filter checkSelfPermission(permiso) != PackageManager.PERMISSION_GRANTED
        }
        Log.d("ESCPOS__D", "Los missing son: $missingPermissions")
        return missingPermissions.isEmpty()
    }

    private fun checkAndRequestPermissions() {
        if (!todosLosPermisosPermitidos()) {
            requestPermissionLauncher.launch(obtenerPermisos().toTypedArray())
        }
    }

    /**
     * Runs again when the user returns from the settings screen or the permission dialog, so the
     * start is retried there. The first resume follows onCreate, which has just run it.
     */
    override fun onResume() {
        super.onResume()
        if (primeraReanudacion) {
            primeraReanudacion = false
            return
        }
        iniciarServidorSiTodosLosPermisosHanSidoConcedidos()
    }

    private fun iniciarServidorSiTodosLosPermisosHanSidoConcedidos() {
        // Prevents a second start, since this runs from onCreate and from every later onResume.
        if (this::server.isInitialized || servidorIniciado.value) {
            return
        }
        // Example: with cantidadRequerida at 2, the screen opens and the count becomes 3. On the
        // next resume this branch is skipped, and the flow falls through to the checks below.
        if (!puedeAccederAlAlmacenamiento() && cantidadRequerida < maximaCantidad && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // No hay acceso al almacenamiento, entonces debemos abrir el formulario
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            // The package URI points the settings screen at this app's own entry.
            intent.data =
                Uri.parse("package:${this.packageName}")
            cantidadRequerida++
            startActivity(intent) // Nos salimos porque tenemos que ir a ese Intent
            // Returns here so the start is retried in onResume when the user comes back.
            return
        }
        if (todosLosPermisosPermitidos() && puedeAccederAlAlmacenamiento()) {
            try {
                val serviceIntent = Intent(this, WebServerService::class.java)
                ContextCompat.startForegroundService(this, serviceIntent)
                // Set only if the start call did not throw.
                servidorIniciado.value = true
            } catch (e: Exception) {
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }
            // Set even when the start threw, so the screen reports the permissions as obtained
            // whatever happened to the service.
            permisosObtenidos.value = true
            return
        }

        // Reached when runtime permissions or storage access are still missing. This includes
        // Android 11 and up after the settings screen has been shown the maximum number of times.
        checkAndRequestPermissions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iniciarServidorSiTodosLosPermisosHanSidoConcedidos()
        enableEdgeToEdge()
        setContent {
            PantallaPrincipal(
                permisosObtenidos = permisosObtenidos,
                servidorIniciado = servidorIniciado
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::server.isInitialized) {
            // Stops the server only if it was assigned.
            server.stop()
        }
    }
}
