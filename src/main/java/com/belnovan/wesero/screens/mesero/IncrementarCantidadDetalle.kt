package com.belnovan.wesero.screens.mesero

import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.viewmodels.OrdenViewModel

// Suma una unidad a la cantidad del detalle.
class IncrementarCantidadDetalle(
    private val viewModel: OrdenViewModel,
    private val detalle: DetalleOrden
) : () -> Unit {
    override fun invoke() {
        // No upper bound is checked here; a quantity of 3 is sent as 4.
        viewModel.actualizarCantidadDetalle(detalle, detalle.cantidad + 1)
    }
}
