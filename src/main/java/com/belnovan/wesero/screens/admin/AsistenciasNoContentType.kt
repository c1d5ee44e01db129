package com.belnovan.wesero.screens.admin

/**
 * Returns null for every item, so no custom content type is given.
 */
internal object AsistenciasNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
