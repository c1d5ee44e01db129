package com.belnovan.wesero.screens.mesero

// Tipo de contenido por defecto: siempre null.
object DetalleItemsNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
