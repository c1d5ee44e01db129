package com.belnovan.wesero.screens.admin

/**
 * Returns null for any argument, so no item gets its own content type.
 */
object EncuestasCalidadNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
