package com.belnovan.wesero.screens.mesero

/**
 * Ignores its argument and always returns null, for any item.
 */
internal class ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
