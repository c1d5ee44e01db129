/*
 * Click handler that stores this layout's id in the shared selection state, overwriting whichever
 * id was held before.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.runtime.MutableState

import com.belnovan.wesero.data.entidades.LayoutMenuInfo

internal class CrearMenuPanelLayoutClick(
    private val layout: LayoutMenuInfo,
    private val layoutSeleccionado: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        layoutSeleccionado.value = layout.id
    }
}
