/*
 * Registers the restaurant code under the signed-in user's uid only when the code is not yet
 * registered, and reports progress and connection failures through the given states.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.data.FirestoreService

internal suspend fun sincronizarCodigoRestaurante(
    nombreRestaurante: String,
    sincronizando: MutableState<Boolean>,
    codigoRestaurante: MutableState<String>,
    errorSinc: MutableState<String>
) {
    // With no signed-in user the function returns at once and touches no state.
    val uid = Firebase.auth.currentUser?.uid ?: return
    sincronizando.value = true
    try {
        val codigo = codigoRestaurante.value
        val existe = FirestoreService.codigoExisteGlobal(codigo)
        if (!existe) {
            FirestoreService.registrarCodigoRestaurante(codigoRestaurante.value, uid, nombreRestaurante)
        }
    } catch (_: Exception) {
        errorSinc.value = "Sin conexión. Intenta de nuevo."
    } finally {
        // This runs after both success and failure, so sincronizando does not stay true once the
        // call ends.
        sincronizando.value = false
    }
}
