package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.RegistroAsistencia

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// ────────────────────────────────────────────────────────────────
// Emite todos los registros, o solo los del rango de fecha si hay uno
// ────────────────────────────────────────────────────────────────

internal suspend fun FlowCollector<List<RegistroAsistencia>>.emitirRegistrosSegunFecha(
    model: ReportesViewModel,
    rango: RangoFecha?
) {
    // A null range means no date filter, so every record is emitted.
    if (rango == null) {
        emitAll(model.repositorio.todosRegistrosAsistencia())
    } else {
        // emitAll forwards each list the repository flow produces until that flow completes.
        emitAll(model.repositorio.registrosAsistenciaEnRangoMillis(rango.inicio, rango.fin))
    }
}
