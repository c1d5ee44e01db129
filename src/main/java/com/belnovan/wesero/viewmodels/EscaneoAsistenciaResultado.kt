/*
 * Sealed result of an attendance scan, so a `when` over it must cover all three outcomes.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia

sealed class EscaneoAsistenciaResultado {
    data class ElegirTipo(
        val personal: Mesero,
        val tipos: List<TipoRegistroAsistencia>
    ) : EscaneoAsistenciaResultado()
    data class JornadaCompleta(val personal: Mesero) : EscaneoAsistenciaResultado()
    /**
     * Carries no Mesero, unlike the other two outcomes.
     */
    data object CodigoInvalido : EscaneoAsistenciaResultado()
}
