/*
 * Ranks waiter statistics highest totalVentas first by comparing b against a.
 */
package com.belnovan.wesero.viewmodels

class ComparadorMeserosPorTotalDescendente : Comparator<EstadisticasMesero> {
    override fun compare(a: EstadisticasMesero, b: EstadisticasMesero): Int =
        b.totalVentas.compareTo(a.totalVentas)
}
