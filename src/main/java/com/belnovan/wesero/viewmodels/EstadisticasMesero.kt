/*
 * Immutable per-Mesero summary of closed orders, total sales, and Double amounts keyed by method
 * string.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Mesero

data class EstadisticasMesero(
    val mesero: Mesero,
    val ordenesCerradas: Int,
    val totalVentas: Double,
    val porMetodo: Map<String, Double>
)
