package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.PedidoCocina

class GestionCocinaItemKey(
    private val key: (PedidoCocina) -> Any,
    private val items: List<PedidoCocina>
) : (Int) -> Any {
    /**
     * index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
