package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

class EncuestasItemKey(
    private val key: (EncuestaSatisfaccion) -> Any,
    private val items: List<EncuestaSatisfaccion>
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
