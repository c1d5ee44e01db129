/*
 * Sorts kitchen orders by ascending timestamp, so the oldest pending pedido is listed first.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.PedidoCocina

class PedidosCocinaActivosPorTimestamp : Comparator<PedidoCocina> {
    override fun compare(primero: PedidoCocina, segundo: PedidoCocina): Int =
        compareValues(primero.timestamp, segundo.timestamp)
}
