package com.belnovan.wesero.data.entidades

// Item dentro de un ticket de cocina
data class ItemCocina(
    val nombre: String = "",
    val cantidad: Int = 0,
    val notas: String = ""
)
