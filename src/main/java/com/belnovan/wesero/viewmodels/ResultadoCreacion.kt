/*
 * Closed set of creation outcomes, with NombreVacio kept as its own case apart from the general
 * Error.
 */
package com.belnovan.wesero.viewmodels

sealed class ResultadoCreacion {
    data object Inactivo   : ResultadoCreacion()
    data object NombreVacio : ResultadoCreacion()
    /**
     * contrasenaSupervisor defaults to null, so a success built with only codigoFinal carries no
     * password.
     */
    data class  Exitoso(val codigoFinal: String,
                        val contrasenaSupervisor: String? = null) : ResultadoCreacion()

    data class  Error(val mensaje: String) : ResultadoCreacion()
}
