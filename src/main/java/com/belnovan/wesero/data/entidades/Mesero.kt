/*
 * Holds one staff member's record, whose role defaults to MESERO and whose supervisor password
 * defaults to empty.
 */
package com.belnovan.wesero.data.entidades

data class Mesero(
    val id: String = "",
    val nombre: String = "",
    val codigo: String = "",
    val activo: Boolean = true,
    val fechaCreacion: Long = System.currentTimeMillis(),
    val rol: RolPersonal = RolPersonal.MESERO,
    val contrasenaSupervisor: String = ""
)
