package com.belnovan.wesero.data.entidades

// Cada item de una orden (línea de pedido)
data class DetalleOrden(
    val id: String = "",
    val ordenId: String = "",
    val platilloId: String = "",
    val nombrePlatillo: String = "",
    val cantidad: Int = 0,
    val precioUnitario: Double = 0.0,
    val notas: String = "",
    val restauranteId: String = "",
    val tamanoNombre: String = "" // Nombre del tamaño seleccionado (ej: "Grande")
) {
    /**
     * Computed on each read and never stored or rounded; 3 units at 25.5 give 76.5.
     */
    val subtotal: Double get() = cantidad * precioUnitario
}
