/*
 * Groups one report's range label, general summary, top platillo list and per-mesero statistics.
 */
package com.belnovan.wesero.viewmodels

data class DatosReporte(
    val rangoTexto: String,
    val resumen: ResumenGeneral,
    val topPlatillos: List<TopPlatillo>,
    val estadisticas: List<EstadisticasMesero>
)
