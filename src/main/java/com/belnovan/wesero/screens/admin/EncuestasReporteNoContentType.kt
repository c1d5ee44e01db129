package com.belnovan.wesero.screens.admin

/**
 * Content-type function that ignores its argument and always returns null.
 */
internal object EncuestasReporteNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
