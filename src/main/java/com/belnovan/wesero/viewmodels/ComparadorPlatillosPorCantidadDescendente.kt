/*
 * Orders dish movement rows largest cantidadPeriodo first; equal quantities compare as equal.
 */
package com.belnovan.wesero.viewmodels

class ComparadorPlatillosPorCantidadDescendente : Comparator<PlatilloMovimientoFila> {
    override fun compare(a: PlatilloMovimientoFila, b: PlatilloMovimientoFila): Int =
        b.cantidadPeriodo.compareTo(a.cantidadPeriodo)
}
