package com.belnovan.wesero.screens.mesero

import androidx.compose.runtime.MutableState
import com.belnovan.wesero.data.entidades.DetalleOrden

// Carga la nota actual del detalle y lo marca para editar su nota.
class EditarNotaDetalle(
    private val detalle: DetalleOrden,
    private val textoNota: MutableState<String>,
    private val detalleEditarNota: MutableState<DetalleOrden?>
) : () -> Unit {
    override fun invoke() {
        // The note text is loaded first so it matches the detalle once that is set.
        textoNota.value = detalle.notas
        detalleEditarNota.value = detalle
    }
}
