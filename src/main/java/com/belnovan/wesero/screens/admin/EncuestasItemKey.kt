package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

class EncuestasItemKey(
    private val key: (EncuestaSatisfaccion) -> Any,
    private val items: List<EncuestaSatisfaccion>
) : (Int) -> Any {
    /**
     * index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
