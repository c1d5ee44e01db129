package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

// Contenido de cada elemento de la lista de encuestas.
class EncuestasItemContent(private val items: List<EncuestaSatisfaccion>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; the scope parameter goes unused here.
        val encuesta = items[index]
        TarjetaEncuestaHistorial(encuesta)
    }
}
