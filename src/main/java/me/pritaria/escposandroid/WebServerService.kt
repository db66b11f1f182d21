/*
 * Foreground service that owns the print server. onCreate registers a low-importance notification
 * channel, moves the service to the foreground with its notification and starts SimpleServer;
 * onDestroy stops the server.
 */
package me.pritaria.escposandroid

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Servicio en primer plano que mantiene vivo el servidor de impresión mientras la app está abierta o no
 */
class WebServerService : Service() {
    private lateinit var server: SimpleServer

    override fun onCreate() {
        super.onCreate()
        val canal = "servidor_impresion"
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(canal, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Servidor de impresión").build()
        )
        val notificacion = NotificationCompat.Builder(this, canal)
            .setContentTitle("Servidor de impresión")
            .setContentText("Escuchando en el puerto $PuertoServidor")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .build()
        // The notification id passed to startForeground must be nonzero.
        startForeground(1, notificacion)
        server = SimpleServer(this)
        server.start()
    }

    override fun onDestroy() {
        // server is lateinit and assigned in onCreate, so onDestroy relies on onCreate having run.
        server.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
