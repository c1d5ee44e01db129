/*
 * Authentication states, where only Exitoso carries the uid and only Error carries a message.
 */
package com.belnovan.wesero.viewmodels

sealed class EstadoAuth {
    data object Idle : EstadoAuth()
    data object Cargando : EstadoAuth()
    data class Exitoso(val uid: String) : EstadoAuth()
    data class Error(val mensaje: String) : EstadoAuth()
}
