package com.belnovan.wesero.screens.admin

/**
 * Returns null for any argument, so no order gets its own key.
 */
object GestionCocinaDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
