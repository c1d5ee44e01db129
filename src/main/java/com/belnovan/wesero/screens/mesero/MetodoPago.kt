package com.belnovan.wesero.screens.mesero

import androidx.compose.ui.graphics.Color

/**
 * Método de pago que ofrece la pantalla de cierre de venta.
 */
internal data class MetodoPago(
    val clave: String,
    val etiqueta: String,
    val emoji: String,
    val color: Color,
)
