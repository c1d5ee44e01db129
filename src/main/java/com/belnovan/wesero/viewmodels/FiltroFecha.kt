package com.belnovan.wesero.viewmodels

/** Rango de fechas para filtrar, con su etiqueta visible. */
enum class FiltroFecha(val etiqueta: String) {
    HOY("Hoy"),
    SEMANA("Semana"),
    MES("Mes"),
    TRIMESTRE("Trimestre"),
    ANIO("Año"),
    /**
     * etiqueta is shown text, so the ellipsis is part of the label.
     */
    PERSONALIZADO("Período…"),
    TODO("Todo")
}
