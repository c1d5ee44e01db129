package com.belnovan.wesero.data

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("wesero_prefs", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing has been stored or after limpiar().
     */
    fun getRestauranteId(): String? = prefs.getString("restaurante_id", null)

    // commit() es síncrono: la escritura se persiste antes de retornar.
    // Esto garantiza que el ID quede guardado aunque se mate el proceso justo después.
    fun setRestauranteId(value: String?) {
        // A null value removes the key, so later reads return null.
        prefs.edit().putString("restaurante_id", value).commit()
    }

    fun getNombreRestaurante(): String = prefs.getString("nombre_restaurante", "") ?: ""

    fun setNombreRestaurante(value: String) {
        prefs.edit().putString("nombre_restaurante", value).commit()
    }

    fun getCodigoRestaurante(): String = prefs.getString("codigo_restaurante", "") ?: ""

    fun setCodigoRestaurante(value: String) {
        prefs.edit().putString("codigo_restaurante", value).commit()
    }

    fun limpiar() {
        // Removes every key, including the restaurant ID.
        prefs.edit().clear().commit()
    }
}
