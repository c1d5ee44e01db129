/*
 * Holds dish form state with a default for every field, so calling FormPlatillo() with no
 * arguments gives a blank form. The precio field stays a String rather than a number.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.TamanoPlatillo

data class FormPlatillo(
    val nombre: String = "",
    val descripcion: String = "",
    val precio: String = "",
    val categoria: String = "General",
    val tipoIcono: String = "ninguno",
    val imagenUri: String? = null,
    val disponible: Boolean = true,
    val tamanos: List<TamanoPlatillo> = emptyList()
)
