/*
 * Plain data holder describing one menu layout option; every field is required.
 */
package com.belnovan.wesero.data.entidades

data class LayoutMenuInfo(
    val id        : Int,
    val nombre    : String,
    val descripcion: String,
    val colorPrimario: Long,
    val colorSecundario: Long,
    val emoji: String
)
