/*
 * Keeps a SQLite table of Bluetooth devices, adding one row per insert, and looks up a device
 * address by its name. insertarDatos writes through the writable database.
 * obtenerDireccionPorNombre reads the newest matching row, so a name stored twice resolves to the
 * last address saved.
 */
package me.pritaria.escposandroid

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Guarda los dispositivos que encuentra ListarDispositivosActivity, para que el servidor encuentre la
 * dirección de una impresora por su nombre.
 */
class AyudanteBaseDeDatos(context: Context) : SQLiteOpenHelper(context, "dispositivos.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The AUTOINCREMENT id grows with each insert, which is what lets the lookup order by id
        // to find the newest row.
        db.execSQL("CREATE TABLE dispositivos (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, direccion TEXT, tipo TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insertarDatos(nombre: String, direccion: String, tipo: String) {
        val valores = ContentValues()
        valores.put("nombre", nombre)
        valores.put("direccion", direccion)
        valores.put("tipo", tipo)
        writableDatabase.insert("dispositivos", null, valores)
    }

    /**
     * La dirección registrada más reciente con ese nombre, o null si no hay ninguna
     */
    fun obtenerDireccionPorNombre(nombre: String): String? {
        // use closes the cursor even on the early return; with no match, moveToFirst is false and
        // null is returned.
        readableDatabase.rawQuery("SELECT direccion FROM dispositivos WHERE nombre = ? ORDER BY id DESC LIMIT 1", arrayOf(nombre)).use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }
}
