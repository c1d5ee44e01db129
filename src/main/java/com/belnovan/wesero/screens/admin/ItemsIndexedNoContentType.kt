/*
 * Yields null for every in-range index, whether the item is null or not.
 */
package com.belnovan.wesero.screens.admin

class ItemsIndexedNoContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
