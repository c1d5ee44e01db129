/*
 * Returns null as the type for each in-range index of items.
 */
package com.belnovan.wesero.screens.cocina

class ItemsIndexedTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
