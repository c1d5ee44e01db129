/*
 * Draws one TarjetaMesero per lazy-list row for the Mesero at that row's index. The deactivate,
 * delete and show-QR actions only store that Mesero in a shared MutableState, and whatever reads
 * that state does the follow-up. The reactivate and password-regeneration actions call the
 * MeseroViewModel directly.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.viewmodels.MeseroViewModel

private class MeseroItemContent(
    private val items: List<Mesero>,
    private val esSupervisor: Boolean,
    private val mostrarEncuestasCalidad: Boolean,
    private val viewModel: MeseroViewModel,
    private val onVerEncuestasCalidad: (Mesero) -> Unit,
    private val meseroADesactivar: MutableState<Mesero?>,
    private val meseroAEliminar: MutableState<Mesero?>,
    private val meseroMostrarQr: MutableState<Mesero?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, since an out-of-range row throws here.
        val mesero = items[index]
        TarjetaMesero(
            mesero = mesero,
            esSupervisor = esSupervisor,
            esAdministrador = mostrarEncuestasCalidad,
            onDesactivar = { meseroADesactivar.value = mesero },
            onActivar = { viewModel.reactivarMesero(mesero) },
            onEliminar = { meseroAEliminar.value = mesero },
            onVerQr = { meseroMostrarQr.value = mesero },
            onVerEncuestas = { onVerEncuestasCalidad(mesero) },
            onRegenerarContrasena = { viewModel.regenerarContrasenaSupervisor(mesero) }
        )
    }
}
