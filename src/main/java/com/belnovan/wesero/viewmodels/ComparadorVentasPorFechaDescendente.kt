/*
 * Orders sales newest first, dating each order by fechaCierre or, when that is null, by
 * fechaApertura.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Orden

class ComparadorVentasPorFechaDescendente : Comparator<Orden> {
    override fun compare(a: Orden, b: Orden): Int {
        val fechaA = a.fechaCierre ?: a.fechaApertura
        val fechaB = b.fechaCierre ?: b.fechaApertura
        return fechaB.compareTo(fechaA)
    }
}
