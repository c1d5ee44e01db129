/*
 * Lists the staff roles, gives each a display label, and maps a stored role name back to its role.
 */
package com.belnovan.wesero.data.entidades

/**
 * Roles disponibles para el personal del sistema.
 */
enum class RolPersonal {
    MESERO,
    COCINA,
    ADMINISTRATIVO,
    SUPERVISOR;

    fun etiquetaMostrar(): String = when (this) {
        MESERO -> "Mesero"
        COCINA -> "Cocina"
        ADMINISTRATIVO -> "Administrativo"
        SUPERVISOR -> "Supervisor"
    }

    companion object {
        fun fromStored(value: String?): RolPersonal {
            if (value.isNullOrBlank()) return MESERO
            // Matching is exact and case-sensitive, so "mesero" or any unknown name also becomes
            // MESERO.
            return entries.find { it.name == value } ?: MESERO
        }
    }
}
