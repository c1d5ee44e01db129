package com.belnovan.wesero.screens.admin

/**
 * Returns null for every item, so no custom key is given.
 */
internal object AsistenciasItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
