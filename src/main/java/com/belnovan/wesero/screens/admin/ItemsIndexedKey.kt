/*
 * Builds an item key from both the index and the item there.
 */
package com.belnovan.wesero.screens.admin

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
