/*
 * Turns a per-PedidoCocina content-type function into an index lookup over a fixed list;
 * out-of-range indexes throw.
 */
package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.PedidoCocina

class GestionCocinaItemContentType(
    private val contentType: (PedidoCocina) -> Any?,
    private val items: List<PedidoCocina>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
