/*
 * Saves a satisfaction survey through the app-wide repository inside viewModelScope and exposes
 * two observable states: a saving flag and the latest error message. Callers pass a success
 * callback to guardarEncuesta, and an error stays set until limpiarError or the next save clears
 * it.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.RestauranteRepository
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EncuestaViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast fails at construction if the Application is not RestauranteApp.
     */
    private val repositorio: RestauranteRepository = (app as RestauranteApp).repositorio

    private val _guardando = MutableStateFlow(false)
    val guardando: StateFlow<Boolean> = _guardando.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun limpiarError() {
        _error.value = null
    }

    fun guardarEncuesta(encuesta: EncuestaSatisfaccion, onExito: () -> Unit) {
        viewModelScope.launch {
            _guardando.value = true
            _error.value = null
            try {
                repositorio.guardarEncuestaSatisfaccion(encuesta)
                // Runs only after the save returns without throwing; an exception from the
                // callback itself is also caught and shown as an error.
                onExito()
            } catch (e: Exception) {
                _error.value = e.message ?: "No se pudo enviar la encuesta"
            } finally {
                // Sits in finally so the flag drops after success, failure or cancellation.
                _guardando.value = false
            }
        }
    }
}
