/*
 * Renders one waiter row as a full-width button; tapping it asks the view model to reassign the
 * order's account from the session waiter to that waiter. Shared MutableStates carry the outcome
 * back to the caller: one disables buttons while the request runs, one closes the dialog, one
 * flags failure.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.viewmodels.InfoMesero
import com.belnovan.wesero.viewmodels.OrdenViewModel

// Elemento de la lista de meseros a los que se puede traspasar la cuenta de la orden.
class MeseroItemContent(
    private val items: List<Any?>,
    private val viewModel: OrdenViewModel,
    private val ordenId: String,
    private val meseroSesion: InfoMesero,
    private val onCuentaTraspasada: () -> Unit,
    private val traspasoEnProceso: MutableState<Boolean>,
    private val mostrarDialogoTraspaso: MutableState<Boolean>,
    private val errorTraspaso: MutableState<Boolean>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the item at this index is not a Mesero.
        val mesero = this.items[index] as Mesero
        val enabled = !this.traspasoEnProceso.value
        val modifier = Modifier.fillMaxWidth()
        // Keyed on the values the click captures, so a new lambda is built only when one of them
        // changes.
        val onClick: () -> Unit = remember(viewModel, ordenId, meseroSesion, mesero, onCuentaTraspasada) {
            {
                // Set before the request so every row sharing this flag disables at once, blocking
                // a second tap.
                traspasoEnProceso.value = true
                viewModel.reasignarCuentaAMesero(
                    ordenId,
                    meseroSesion.id,
                    mesero
                ) { success ->
                    traspasoEnProceso.value = false
                    // The dialog closes on both outcomes; only success runs onCuentaTraspasada,
                    // otherwise errorTraspaso is raised.
                    mostrarDialogoTraspaso.value = false
                    if (success) {
                        onCuentaTraspasada()
                    } else {
                        errorTraspaso.value = true
                    }
                }
            }
        }
        TextButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled
        ) {
            Text(mesero.nombre, color = Color(0xFF374151), fontWeight = FontWeight.Medium)
        }
    }
}
