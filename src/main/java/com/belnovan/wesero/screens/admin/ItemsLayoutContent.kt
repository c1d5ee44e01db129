/*
 * Renders one row of a lazy list of menu layouts. It takes the layout at the given index, marks it
 * selected when its id equals the shared layoutSeleccionado value, and hands TarjetaLayout a click
 * handler built from that layout and state.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belnovan.wesero.data.entidades.LayoutMenuInfo

class ItemsLayoutContent(
    private val items: List<LayoutMenuInfo>,
    private val layoutSeleccionado: MutableState<Int>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val layout = items[index]
        val seleccionado = layoutSeleccionado.value == layout.id
        // Keyed on layout, so the same handler is reused across recompositions until the item
        // changes.
        val onClick = remember(layout) { CrearMenuPanelLayoutClick(layout, layoutSeleccionado) }
        TarjetaLayout(layout, seleccionado, onClick)
    }
}
