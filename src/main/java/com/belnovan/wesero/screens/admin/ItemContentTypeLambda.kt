/*
 * Adapts a per-item content-type function into an index-based lookup over a list.
 */
package com.belnovan.wesero.screens.admin

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
