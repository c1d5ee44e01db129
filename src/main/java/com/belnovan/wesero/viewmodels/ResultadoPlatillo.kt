/*
 * Closed set of outcomes for a dish operation: idle, success, or an error with its message.
 */
package com.belnovan.wesero.viewmodels

sealed class ResultadoPlatillo {
    data object Inactivo : ResultadoPlatillo()
    data object Exitoso : ResultadoPlatillo()
    data class  Error(val mensaje: String) : ResultadoPlatillo()
}
