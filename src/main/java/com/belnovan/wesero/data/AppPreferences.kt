package com.belnovan.wesero.data

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("wesero_prefs", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing has been stored or after limpiar().
     */
    var restauranteId: String?
        get() = prefs.getString("restaurante_id", null)
        // commit() es síncrono: la escritura se persiste antes de retornar.
        // Esto garantiza que el ID quede guardado aunque se mate el proceso justo después.
        set(value) {
            // A null value removes the key, so later reads return null.
            prefs.edit().putString("restaurante_id", value).commit()
        }

    var nombreRestaurante: String
        get() = prefs.getString("nombre_restaurante", "") ?: ""
        set(value) {
            prefs.edit().putString("nombre_restaurante", value).commit()
        }

    var codigoRestaurante: String
        get() = prefs.getString("codigo_restaurante", "") ?: ""
        set(value) {
            prefs.edit().putString("codigo_restaurante", value).commit()
        }

    fun limpiar() {
        // Removes every key, including the restaurant ID.
        prefs.edit().clear().commit()
    }
}
