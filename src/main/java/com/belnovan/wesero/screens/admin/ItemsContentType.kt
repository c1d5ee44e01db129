/*
 * Maps a list index to the content type computed from that item.
 */
package com.belnovan.wesero.screens.admin

class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
