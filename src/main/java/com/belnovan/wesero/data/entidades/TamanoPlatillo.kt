/*
 * Pairs a dish size name with its price, each with a default value.
 */
package com.belnovan.wesero.data.entidades

data class TamanoPlatillo(
    val nombre: String = "",
    val precio: Double = 0.0
)
