/*
 * Holds one order, open and eat-in by default, with a zero total and a null close time and payment
 * method until they are set.
 */
package com.belnovan.wesero.data.entidades

data class Orden(
    val id: String = "",
    val meseroId: String = "",
    val mesa: String = "",
    val personas: Int = 0,
    val estado: String = "ABIERTA",
    val fechaApertura: Long = System.currentTimeMillis(),
    val fechaCierre: Long? = null,
    val total: Double = 0.0,
    val notas: String = "",
    val metodoPago: String? = null,
    val paraLlevar: Boolean = false
)
