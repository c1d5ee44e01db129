/*
 * Key function that returns null for any argument it receives.
 */
package com.belnovan.wesero.screens.admin

object ItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(
        it: Any?,
    ): Nothing? = null
}
