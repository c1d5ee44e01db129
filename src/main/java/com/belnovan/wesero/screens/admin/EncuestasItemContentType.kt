/*
 * Turns a per-EncuestaSatisfaccion content-type function into an index lookup over a fixed list;
 * out-of-range indexes throw.
 */
package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

class EncuestasItemContentType(
    private val contentType: (EncuestaSatisfaccion) -> Any?,
    private val items: List<EncuestaSatisfaccion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
