/*
 * Adapts an item-based content-type lambda to a lookup by list index.
 */
package com.belnovan.wesero.screens.mesero

class DetalleItemsContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
