package com.belnovan.wesero.screens.mesero

import androidx.compose.runtime.MutableState
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.viewmodels.OrdenViewModel

// Resta una unidad; con una sola unidad pide confirmar la eliminación del detalle.
class DecrementarCantidadDetalle(
    private val detalle: DetalleOrden,
    private val viewModel: OrdenViewModel,
    private val detalleAEliminar: MutableState<DetalleOrden?>
) : () -> Unit {
    override fun invoke() {
        // A quantity of 1 never drops to 0 here; the detalle is marked for confirmed removal
        // instead.
        if (detalle.cantidad == 1) {
            detalleAEliminar.value = detalle
        } else {
            viewModel.actualizarCantidadDetalle(detalle, detalle.cantidad - 1)
        }
    }
}
