/*
 * An immutable value that pairs a numeric id with question text.
 */
package com.belnovan.wesero.screens.mesero

internal data class PreguntaBinaria(
    val id: Int,
    val texto: String,
)
