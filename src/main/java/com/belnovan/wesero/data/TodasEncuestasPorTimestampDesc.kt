/*
 * Sorts all satisfaction surveys newest first by comparing timestamp with arguments swapped, so
 * 200 precedes 100.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

class TodasEncuestasPorTimestampDesc : Comparator<EncuestaSatisfaccion> {
    override fun compare(primero: EncuestaSatisfaccion, segundo: EncuestaSatisfaccion): Int =
        compareValues(segundo.timestamp, primero.timestamp)
}
