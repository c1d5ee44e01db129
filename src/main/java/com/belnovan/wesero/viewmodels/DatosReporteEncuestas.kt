/*
 * Carries a survey report's range label, its surveys, a precomputed average score and their count.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

data class DatosReporteEncuestas(
    val rangoTexto: String,
    val encuestas: List<EncuestaSatisfaccion>,
    val promedioPuntaje: Double,
    val total: Int
)
