/*
 * Ranks top dishes by cantidadTotal descending, reversing operands so larger counts lead.
 */
package com.belnovan.wesero.viewmodels

class ComparadorTopPlatillosPorCantidadDescendente : Comparator<TopPlatillo> {
    override fun compare(a: TopPlatillo, b: TopPlatillo): Int =
        b.cantidadTotal.compareTo(a.cantidadTotal)
}
