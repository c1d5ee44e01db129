package com.belnovan.wesero.viewmodels

/**
 * Resultado del envío de asistencia para la UI.
 */
sealed class ResultadoRegistroAsistencia {
    /**
     * Idle state before any attendance has been submitted.
     */
    data object Inactivo : ResultadoRegistroAsistencia()
    data object Guardando : ResultadoRegistroAsistencia()
    data object Exitoso : ResultadoRegistroAsistencia()
    data class Error(val mensaje: String) : ResultadoRegistroAsistencia()
}
