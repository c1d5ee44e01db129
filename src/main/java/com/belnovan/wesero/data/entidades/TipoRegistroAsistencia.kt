/*
 * Lists the four time-clock moments, gives each a display label, and maps stored strings back to
 * values, translating two older names onto the break moments.
 */
package com.belnovan.wesero.data.entidades

/**
 * Momento del checador. Se guardan los nombres de enum ([name]).
 */
enum class TipoRegistroAsistencia {
    ENTRADA_JORNADA,
    SALIDA_DESCANSO,
    ENTRADA_DESCANSO,
    SALIDA_JORNADA;

    fun etiqueta(): String = when (this) {
        ENTRADA_JORNADA -> "Entrada (jornada)"
        SALIDA_DESCANSO -> "Salida a descanso"
        ENTRADA_DESCANSO -> "Regreso de descanso"
        SALIDA_JORNADA -> "Salida (jornada)"
    }

    companion object {
        /** Compatibilidad con documentos viejos (SALIDA_COMIDA / ENTRADA_COMIDA). */
        fun fromStored(value: String?): TipoRegistroAsistencia? {
            // Null or blank input yields null.
            if (value.isNullOrBlank()) return null
            if (value == "SALIDA_COMIDA") return SALIDA_DESCANSO
            if (value == "ENTRADA_COMIDA") return ENTRADA_DESCANSO
            // Other strings must match a constant name exactly, case included, otherwise null.
            return entries.find { it.name == value }
        }
    }
}
