/*
 * Renders one row of the order-detail list. It picks the detail at the given index, builds
 * remembered callback objects from it, the view model and the shared dialog states, and hands them
 * to FilaPlatilloEnOrden.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.viewmodels.OrdenViewModel

/** Contenido de cada fila de la lista de detalles de la orden. */
internal class DetalleOrdenItemContent(
    private val items: List<DetalleOrden>,
    private val viewModel: OrdenViewModel,
    private val detalleAEliminar: MutableState<DetalleOrden?>,
    private val textoNota: MutableState<String>,
    private val detalleEditarNota: MutableState<DetalleOrden?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or the lookup throws.
        val det = items[idx]
        // Keyed on the view model and the detail, each callback object survives recomposition and
        // is rebuilt only when those keys change.
        val onUp = remember(viewModel, det) { IncrementarCantidadDetalle(viewModel, det) }
        val onDown = remember(det, viewModel) { DecrementarCantidadDetalle(det, viewModel, detalleAEliminar) }
        val onDelete = remember(det) { SeleccionarDetalleEliminar(det, detalleAEliminar) }
        val onNota = remember(det) { EditarNotaDetalle(det, textoNota, detalleEditarNota) }
        FilaPlatilloEnOrden(
            det = det,
            onSumar = onUp,
            onRestar = onDown,
            onEliminar = onDelete,
            onEditarNota = onNota,
        )
    }
}
