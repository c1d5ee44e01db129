/*
 * Upload status, where Error alone carries data, its mensaje string.
 */
package com.belnovan.wesero.viewmodels

sealed class EstadoSubida {
    data object Idle : EstadoSubida()
    data object Subiendo : EstadoSubida()
    data object Exitoso : EstadoSubida()
    data class Error(val mensaje: String) : EstadoSubida()
}
