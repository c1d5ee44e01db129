/*
 * Key function that returns null for every item, whatever its value.
 */
package com.belnovan.wesero.screens.mesero

internal class ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
