package com.belnovan.wesero.screens.admin

/**
 * Returns null for any argument, so no item gets its own key.
 */
object EncuestasDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
