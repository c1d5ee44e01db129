/*
 * Turns an index-and-item key function into one taking only the index.
 */
package com.belnovan.wesero.screens.cocina

class ItemsIndexedKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
