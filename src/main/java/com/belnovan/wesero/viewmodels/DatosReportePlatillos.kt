/*
 * Holds platillo movement rows along with labels for the current range and the previous range.
 */
package com.belnovan.wesero.viewmodels

data class DatosReportePlatillos(
    val rangoTexto: String,
    val rangoAnteriorTexto: String,
    val filas: List<PlatilloMovimientoFila>
)
