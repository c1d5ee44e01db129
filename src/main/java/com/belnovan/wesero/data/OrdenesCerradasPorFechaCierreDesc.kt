/*
 * Orders Orden items most recently closed first by comparing fechaCierre with arguments swapped.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.Orden

class OrdenesCerradasPorFechaCierreDesc : Comparator<Orden> {
    override fun compare(primero: Orden, segundo: Orden): Int =
        compareValues(segundo.fechaCierre, primero.fechaCierre)
}
