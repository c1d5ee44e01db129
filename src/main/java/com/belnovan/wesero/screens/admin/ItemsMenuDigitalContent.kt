/*
 * Renders the menu at a lazy-list index through TarjetaMenuDigital, giving it click handlers that
 * put that menu into the shared QR or deletion state.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belnovan.wesero.data.entidades.MenuDigital

class ItemsMenuDigitalContent(
    private val items: List<MenuDigital>,
    private val menuQrVisible: MutableState<MenuDigital?>,
    private val menuAEliminar: MutableState<MenuDigital?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val menu = items[index]
        // Keyed on the menu, so both handlers are rebuilt only when the item at this index
        // changes.
        val onQr = remember(menu) { MenuQrVisibleClick(menu, menuQrVisible) }
        val onEliminar = remember(menu) { MenuAEliminarClick(menu, menuAEliminar) }
        TarjetaMenuDigital(menu, onQr, onEliminar)
    }
}
