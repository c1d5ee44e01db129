/*
 * Describes one cart entry of a Platillo with quantity, optional size and notes, and derives its
 * price and cart key.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.data.entidades.TamanoPlatillo

/**
 * Platillo + cantidad seleccionada en el carrito.
 */
data class ItemCarrito(
    val platillo: Platillo,
    val cantidad: Int,
    val tamano: TamanoPlatillo? = null,
    val notas: String = ""
) {
    val precioEfectivo: Double
        get() = tamano?.precio ?: platillo.precio
    /**
     * A size gives each size its own key, e.g. id "7" with size "Grande" yields "7_Grande";
     * without a size the key is the plain id.
     */
    val claveCarrito: String
        get() = if (tamano != null) "${platillo.id}_${tamano.nombre}" else platillo.id
}
