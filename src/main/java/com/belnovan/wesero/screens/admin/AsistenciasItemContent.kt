package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belnovan.wesero.data.entidades.RegistroAsistencia

internal class AsistenciasItemContent(private val items: List<Any>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every item must be a RegistroAsistencia, or this cast throws ClassCastException.
        val asistencia = items[index] as RegistroAsistencia
        TarjetaAsistenciaReporte(asistencia)
    }
}
