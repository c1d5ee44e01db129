package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

private class EncuestasItemContent(
    private val items: List<EncuestaSatisfaccion>
) {
    /**
     * scope is unused; each index renders one card for items[index].
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val satisfaccion = items[index]
        TarjetaEncuestaReporte(satisfaccion)
    }
}
