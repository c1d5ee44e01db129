/*
 * Exposes the restaurant's subscription snapshot from the app repository and derives license
 * capabilities from it and the stored restaurant id, both as StateFlows that stay shared while
 * collected. License activation sends a normalized key to the callable cloud function
 * "activarLicencia". It raises a busy flag around that call and publishes either nothing or an
 * error message for the UI. Callers learn the outcome through a callback, and the message stays
 * set until limpiarMensajeActivacion clears it.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.licencia.CapacidadesLicencia
import com.belnovan.wesero.licencia.LicenciaPoliticas
import com.belnovan.wesero.licencia.SuscripcionSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Estado de suscripción y activación de licencia.
 */
class SuscripcionViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws if the Application is not a RestauranteApp; repository and preferences are
     * both reached through it.
     */
    private val restauranteApp = app as RestauranteApp
    private val repositorio = restauranteApp.repositorio

    /**
     * Null until the repository emits; the upstream stays collected for 5 seconds after the last
     * subscriber leaves, so a brief resubscription does not restart it.
     */
    val suscripcion: StateFlow<SuscripcionSnapshot?> = repositorio.suscripcionRestaurante
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val capacidades: StateFlow<CapacidadesLicencia> = suscripcion
        .map { snap ->
            val restId = restauranteApp.preferences.restauranteId?.takeIf { it.isNotBlank() }
            LicenciaPoliticas.capacidades(snap, restId)
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            LicenciaPoliticas.capacidades(null, restauranteApp.preferences.restauranteId?.takeIf { it.isNotBlank() })
        )

    private val _activandoLicencia = MutableStateFlow(false)
    val activandoLicencia: StateFlow<Boolean> = _activandoLicencia.asStateFlow()

    private val _mensajeActivacion = MutableStateFlow<String?>(null)
    val mensajeActivacion: StateFlow<String?> = _mensajeActivacion.asStateFlow()

    fun limpiarMensajeActivacion() {
        _mensajeActivacion.value = null
    }

    /**
     * Canjea la clave en el backend. Requiere usuario autenticado (administrador del restaurante).
     */
    fun activarLicencia(clave: String, onResult: (Boolean) -> Unit) {
        // Example: " ab12 cd34 " becomes "AB12CD34".
        val limpia = clave.trim().uppercase().replace(Regex("\\s+"), "")
        // A blank key fails at once, with no network call and no change to the busy flag.
        if (limpia.isBlank()) {
            _mensajeActivacion.value = "Ingresa una clave de licencia."
            onResult(false)
            return
        }
        viewModelScope.launch {
            _activandoLicencia.value = true
            _mensajeActivacion.value = null
            try {
                val data = hashMapOf("clave" to limpia)
                // The function's returned data is ignored; success means only that the call
                // completed without an exception.
                Firebase.functions.getHttpsCallable("activarLicencia").call(data).await()
                onResult(true)
            } catch (e: FirebaseFunctionsException) {
                _mensajeActivacion.value = mensajeFirestoreFunctions(e)
                onResult(false)
            } catch (e: Exception) {
                _mensajeActivacion.value = e.message ?: "No se pudo contactar al servidor."
                onResult(false)
            } finally {
                // Runs on success and on both failure branches, so the busy flag never stays
                // raised after a caught error.
                _activandoLicencia.value = false
            }
        }
    }

    /**
     * For FAILED_PRECONDITION, INVALID_ARGUMENT and unlisted codes the server's message wins;
     * fixed text is used only when it is null.
     */
    private fun mensajeFirestoreFunctions(e: FirebaseFunctionsException): String = when (e.code) {
        FirebaseFunctionsException.Code.NOT_FOUND -> "Licencia no encontrada. Verifica la clave."
        FirebaseFunctionsException.Code.PERMISSION_DENIED -> "Esta licencia ya está vinculada a otro restaurante."
        FirebaseFunctionsException.Code.FAILED_PRECONDITION -> e.message ?: "Licencia inactiva o vencida. Contacta a soporte."
        FirebaseFunctionsException.Code.UNAUTHENTICATED -> "Debes iniciar sesión como administrador del restaurante para activar."
        FirebaseFunctionsException.Code.INVALID_ARGUMENT -> e.message ?: "Datos no válidos."
        else -> e.message ?: "Error al activar (${e.code})."
    }
}
