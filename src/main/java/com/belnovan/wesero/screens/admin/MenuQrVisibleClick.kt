/*
 * Click handler that stores its menu in the shared QR state, replacing any menu stored there
 * earlier.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.runtime.MutableState

import com.belnovan.wesero.data.entidades.MenuDigital

internal class MenuQrVisibleClick(
    private val menu: MenuDigital,
    private val menuQrVisible: MutableState<MenuDigital?>,
) : () -> Unit {
    override fun invoke() {
        menuQrVisible.value = menu
    }
}
