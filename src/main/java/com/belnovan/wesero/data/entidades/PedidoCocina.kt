package com.belnovan.wesero.data.entidades

/**
 * Representa un pedido enviado por un mesero a la cocina.
 */
data class PedidoCocina(
    val id: String = "",
    val ordenId: String = "",
    val mesa: String = "",
    val meseroId: String = "",
    val meseroNombre: String = "",
    val items: List<ItemCocina> = emptyList(),
    val estado: String = "PENDIENTE",
    val timestamp: Long = System.currentTimeMillis(),
    val paraLlevar: Boolean = false
)
