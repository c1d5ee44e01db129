/*
 * Closed set of supervisor password-change states, so a when over them needs no else branch; only
 * Error carries a message.
 */
package com.belnovan.wesero.viewmodels

sealed class ResultadoCambioContrasenaSupervisor {
    data object Inactivo : ResultadoCambioContrasenaSupervisor()
    data object Guardando : ResultadoCambioContrasenaSupervisor()
    data object Exitoso : ResultadoCambioContrasenaSupervisor()
    data class Error(val mensaje: String) : ResultadoCambioContrasenaSupervisor()
}
