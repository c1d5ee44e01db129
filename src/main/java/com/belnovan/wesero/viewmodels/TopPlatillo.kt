package com.belnovan.wesero.viewmodels

// ── RESUMEN FINANCIERO ────────────────────────────────────

/**
 * TopPlatillo — platillo más vendido.
 */
data class TopPlatillo(
    val platilloId:     String,
    val nombre:         String,
    val cantidadTotal:  Int,
    val montoTotal:     Double,
    val vecesOrdenado:  Int
)
