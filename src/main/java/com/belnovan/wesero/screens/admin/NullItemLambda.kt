/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.belnovan.wesero.screens.admin

private object NullItemLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
