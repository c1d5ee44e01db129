/*
 * Holds sales totals, an order count and per-method amounts, all zero by default.
 */
package com.belnovan.wesero.viewmodels

data class ResumenGeneral(
    val totalVentas: Double = 0.0,
    val totalOrdenes: Int = 0,
    val porMetodo: Map<String, Double> = emptyMap()
)
