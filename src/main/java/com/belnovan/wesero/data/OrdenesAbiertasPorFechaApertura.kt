/*
 * Orders Orden items by ascending fechaApertura, putting the earliest opened order first in the
 * list.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.Orden

class OrdenesAbiertasPorFechaApertura : Comparator<Orden> {
    override fun compare(primero: Orden, segundo: Orden): Int =
        compareValues(primero.fechaApertura, segundo.fechaApertura)
}
