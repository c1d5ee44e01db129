package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.PedidoCocina

class GestionCocinaItemKey(
    private val key: (PedidoCocina) -> Any,
    private val items: List<PedidoCocina>
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
