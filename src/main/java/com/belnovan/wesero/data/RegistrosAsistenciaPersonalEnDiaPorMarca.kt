/*
 * Orders one person's attendance records by ascending marcaEnMillis, so a mark at 1000 precedes
 * one at 2000.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.RegistroAsistencia

class RegistrosAsistenciaPersonalEnDiaPorMarca : Comparator<RegistroAsistencia> {
    override fun compare(primero: RegistroAsistencia, segundo: RegistroAsistencia): Int =
        compareValues(primero.marcaEnMillis, segundo.marcaEnMillis)
}
