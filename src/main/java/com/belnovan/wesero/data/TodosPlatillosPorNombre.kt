/*
 * Sorts every dish by the natural ordering of nombre, applied to both names through compareValues.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.Platillo

class TodosPlatillosPorNombre : Comparator<Platillo> {
    override fun compare(primero: Platillo, segundo: Platillo): Int =
        compareValues(primero.nombre, segundo.nombre)
}
