/*
 * Turns a per-survey content-type lambda into a lookup by list position; an index outside items
 * throws.
 */
package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

internal class EncuestasContentTypeFunction(
    private val contentType: (EncuestaSatisfaccion) -> Any?,
    private val items: List<EncuestaSatisfaccion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
