/*
 * Click handler that stores its menu in the shared deletion state, replacing any menu stored there
 * earlier.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.runtime.MutableState

import com.belnovan.wesero.data.entidades.MenuDigital

internal class MenuAEliminarClick(
    private val menu: MenuDigital,
    private val menuAEliminar: MutableState<MenuDigital?>,
) : () -> Unit {
    override fun invoke() {
        menuAEliminar.value = menu
    }
}
