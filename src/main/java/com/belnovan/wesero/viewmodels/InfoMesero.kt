/*
 * Holds an id and a name together as an immutable value.
 */
package com.belnovan.wesero.viewmodels

data class InfoMesero(
    val id: String,
    val nombre: String
)
