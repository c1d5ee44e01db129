package com.belnovan.wesero.screens.admin

/**
 * Returns null for any argument, so no order gets its own content type.
 */
object GestionCocinaNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
