package com.belnovan.wesero.data.entidades

/**
 * Registro de jornada de personal.
 */
data class RegistroAsistencia(
    val id: String = "",
    val personalId: String = "",
    val personalNombre: String = "",
    val tipo: TipoRegistroAsistencia = TipoRegistroAsistencia.ENTRADA_JORNADA,
    val marcaEnMillis: Long = System.currentTimeMillis(),
    /** Día calendario local. */
    val diaLocal: String = "",
    val registradoPorRol: String = "",
    val registradoPorId: String = "",
    val registradoPorNombre: String = "",
    val esCierreAutomatico: Boolean = false
)
