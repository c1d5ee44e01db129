/*
 * Orders attendance records oldest first by marcaEnMillis; records with equal marks compare as
 * equal.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.RegistroAsistencia

class ComparadorAsistenciasPorMarca : Comparator<RegistroAsistencia> {
    override fun compare(a: RegistroAsistencia, b: RegistroAsistencia): Int =
        a.marcaEnMillis.compareTo(b.marcaEnMillis)
}
