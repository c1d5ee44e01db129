package com.belnovan.wesero.viewmodels

/** Movimiento de un platillo en el periodo y en el periodo anterior. */
data class PlatilloMovimientoFila(
    val platilloId: String,
    val nombre: String,
    val cantidadPeriodo: Int,
    val montoPeriodo: Double,
    val cantidadPeriodoAnterior: Int,
    val montoPeriodoAnterior: Double,
    val variacionUnidadesPct: Double?
)
