/*
 * Renders one TarjetaCocina per lazy-list index, pairing each PedidoCocina with a callback that
 * calls the view model's marcarListo for that order.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.viewmodels.CocinaViewModel

// Contenido de cada elemento de la lista de pedidos de cocina.
class GestionCocinaItemContent(
    private val items: List<PedidoCocina>,
    private val viewModel: CocinaViewModel
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val pedido = items[index]
        // Keyed on both values, so recompositions reuse the same callback until the order or view
        // model changes.
        val marcarListoAction = remember(viewModel, pedido) {
            MarcarListoAction(viewModel, pedido)
        }
        TarjetaCocina(pedido, marcarListoAction)
    }
}
