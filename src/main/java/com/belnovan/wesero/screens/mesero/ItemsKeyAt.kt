/*
 * Maps a grid index to the key computed for the item there.
 */
package com.belnovan.wesero.screens.mesero

internal class ItemsKeyAt(private val key: (Any?) -> Any, private val items:
List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
