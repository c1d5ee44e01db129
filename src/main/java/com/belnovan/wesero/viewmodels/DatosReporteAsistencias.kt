/*
 * Pairs a report's range label with the attendance records that it covers.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.RegistroAsistencia

data class DatosReporteAsistencias(
    val rangoTexto: String,
    val registros: List<RegistroAsistencia>
)
