/*
 * Sorts attendance records by ascending marcaEnMillis, so a mark at 1000 comes before one at 2000.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.RegistroAsistencia

class CerrarAsistenciasAbiertasPorMarca : Comparator<RegistroAsistencia> {
    override fun compare(primero: RegistroAsistencia, segundo: RegistroAsistencia): Int =
        compareValues(primero.marcaEnMillis, segundo.marcaEnMillis)
}
