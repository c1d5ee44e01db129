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

// Contenido de cada elemento de la lista del reporte de encuestas.
internal class EncuestasReporteItemContent(
    private val items: List<EncuestaSatisfaccion>
) {
    /**
     * scope is unused; each index renders one card for items[index].
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val satisfaccion = items[index]
        TarjetaEncuestaReporte(satisfaccion)
    }
}
