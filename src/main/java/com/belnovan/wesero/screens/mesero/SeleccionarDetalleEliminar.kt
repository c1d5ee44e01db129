/*
 * Runs as a plain no-argument callback; each call overwrites whatever detail was pending before.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.runtime.MutableState
import com.belnovan.wesero.data.entidades.DetalleOrden

// Marca el detalle como pendiente de eliminar.
class SeleccionarDetalleEliminar(
    private val detalle: DetalleOrden,
    private val detalleAEliminar: MutableState<DetalleOrden?>
) : () -> Unit {
    override fun invoke() {
        // Writing the state notifies any composition reading detalleAEliminar.
        detalleAEliminar.value = detalle
    }
}
