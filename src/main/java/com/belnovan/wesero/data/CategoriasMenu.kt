/*
 * Fixed, ordered list of the five predefined menu category names.
 */
package com.belnovan.wesero.data

val CATEGORIAS_PREDEFINIDAS = listOf(
    "Entradas",
    "Platillos principales",
    "Bebidas",
    "Postres",
    "Extras"
)
