/*
 * Robolectric test helpers. They grant all-files access, find the Compose root among an activity's
 * views to read or tap semantic nodes by their text, and record what is written to a device's
 * RFCOMM socket. The screen helpers walk the whole semantics tree from its root, so the activity
 * must already be set up and composed.
 */
package me.pritaria.escposandroid

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream

/**
 * Un teléfono tiene almacenamiento externo; Robolectric no, hasta que se le agrega. El modo es la
 * respuesta del usuario en la pantalla de acceso a todos los archivos.
 */
fun accesoATodosLosArchivos(app: Application, modo: Int) {
    ShadowEnvironment.addExternalDir("emulated/0")
    shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, modo)
}

/**
 * Depth-first search through the view tree; returns the first view that is a Compose root, or null
 * if there is none.
 */
private fun raizCompose(vista: View): ViewRootForTest? =
    vista as? ViewRootForTest ?: (vista as? ViewGroup)?.let { grupo ->
        (0 until grupo.childCount).firstNotNullOfOrNull { raizCompose(grupo.getChildAt(it)) }
    }

/**
 * Flattens the tree in preorder, so each node comes before all of its descendants.
 */
private fun nodos(nodo: SemanticsNode): List<SemanticsNode> = listOf(nodo) + nodo.children.flatMap { nodos(it) }

private fun nodosEnPantalla(activity: Activity) =
    nodos(raizCompose(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)

private fun textos(nodo: SemanticsNode) = nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** Los textos de la pantalla Compose, cada nodo con sus textos unidos. */
fun textosEnPantalla(activity: Activity): List<String> =
    nodosEnPantalla(activity).map { textos(it).joinToString(" ") }.filter { it.isNotEmpty() }

/** Toca el primer nodo que se puede tocar y muestra el texto. */
fun tocar(activity: Activity, texto: String) {
    // first throws NoSuchElementException when no clickable node carries the text. The text must
    // equal a whole Text entry, not a substring of one.
    nodosEnPantalla(activity).first { texto in textos(it) && SemanticsActions.OnClick in it.config }
        .config[SemanticsActions.OnClick].action!!.invoke()
}

/**
 * Guarda lo que se escribe en el socket RFCOMM de Robolectric, que todos los dispositivos comparten.
 * Su tubería guarda solo 1024 bytes y bloquearía un ticket más grande.
 */
fun grabarSocket(device: BluetoothDevice): ByteArrayOutputStream {
    val grabados = ByteArrayOutputStream()
    // Both write overrides send bytes to the in-memory buffer instead of the pipe, so writes never
    // block whatever their size.
    shadowOf(device.createRfcommSocketToServiceRecord(uuidPuertoSerie)).setOutputStream(object : PipedOutputStream() {
        override fun write(b: Int) = grabados.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = grabados.write(b, off, len)
    })
    return grabados
}
