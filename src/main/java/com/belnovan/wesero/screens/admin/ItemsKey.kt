/*
 * Maps a list index to the key computed from that item alone.
 */
package com.belnovan.wesero.screens.admin

class ItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
