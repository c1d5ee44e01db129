package com.belnovan.wesero.screens.admin

/**
 * Key function that ignores its argument and always returns null.
 */
internal object PlatillosNoKey : (Any?) -> Nothing? {
    override fun invoke(p: Any?): Nothing? = null
}
