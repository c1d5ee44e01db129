package com.belnovan.wesero.screens.cocina

import kotlin.jvm.internal.Lambda

class ItemsIndexedTypeLambda(
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on a bad index, but every item gets a null content type.
        items[index]
        return null
    }
}
