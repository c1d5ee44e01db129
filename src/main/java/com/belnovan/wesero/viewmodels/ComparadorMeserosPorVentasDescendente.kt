/*
 * Ranks waiter statistics by totalVentas descending; for example 300.0 sorts before 120.5.
 */
package com.belnovan.wesero.viewmodels

class ComparadorMeserosPorVentasDescendente : Comparator<EstadisticasMesero> {
    override fun compare(a: EstadisticasMesero, b: EstadisticasMesero): Int =
        b.totalVentas.compareTo(a.totalVentas)
}
