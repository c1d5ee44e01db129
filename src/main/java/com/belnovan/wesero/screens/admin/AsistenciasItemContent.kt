/*
 * Renders the attendance record at a lazy list index as a report card.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belnovan.wesero.data.entidades.RegistroAsistencia

internal class AsistenciasItemContent(private val items: List<RegistroAsistencia>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must lie within items, or the lookup throws.
        val asistencia = items[index]
        TarjetaAsistenciaReporte(asistencia)
    }
}
