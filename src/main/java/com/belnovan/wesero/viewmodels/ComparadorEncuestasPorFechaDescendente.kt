/*
 * Orders satisfaction surveys newest first by swapping the operands, comparing b.timestamp against
 * a.timestamp.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

class ComparadorEncuestasPorFechaDescendente : Comparator<EncuestaSatisfaccion> {
    override fun compare(a: EncuestaSatisfaccion, b: EncuestaSatisfaccion): Int =
        b.timestamp.compareTo(a.timestamp)
}
