package com.belnovan.wesero.screens.mesero

import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so visible only inside this file.
 */
private data class MetodoPago(
    val clave: String,
    val etiqueta: String,
    val emoji: String,
    val color: Color,
)
