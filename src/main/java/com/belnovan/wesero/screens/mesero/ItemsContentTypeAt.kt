/*
 * Maps a grid index to the content type of the item there.
 */
package com.belnovan.wesero.screens.mesero

internal class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
