/*
 * Closed set of login outcomes in which each failure is its own object, so callers branch on the
 * type instead of parsing a message.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Mesero

sealed class ResultadoLogin {
    data object Inactivo           : ResultadoLogin()
    data object CodigoInvalido     : ResultadoLogin()
    data object AuthAnonimaNoHabilitada     : ResultadoLogin()
    /**
     * The only case that carries data, the Mesero that goes with a successful result.
     */
    data class  Exitoso(val mesero: Mesero) : ResultadoLogin()
    data object SupervisorSinContrasena     : ResultadoLogin()
    data object ContrasenaInvalida : ResultadoLogin()
    data object ErrorConexion      : ResultadoLogin()
    data object Esperando          : ResultadoLogin()
}
