package com.belnovan.wesero.screens.cocina

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.*
import com.belnovan.wesero.data.entidades.PedidoCocina

// Contenido de cada post-it de la cuadrícula de pedidos de cocina.
class ItemsIndexedContentLambda(
    private val items: List<Any?>,
    private val pedidoDetalleDelegate: MutableState<PedidoCocina?>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        var pedidoDetalle: PedidoCocina? by pedidoDetalleDelegate
        // Every item must be a PedidoCocina, or this cast throws.
        val pedido = items[index] as PedidoCocina
        // The shown number is one-based, so index 0 displays as 1.
        val numero = index + 1
        // Click handler is remembered per pedido instance
        val onClick = remember(pedido) { { pedidoDetalle = pedido } }
        PostItPedido(
            pedido,
            numero,
            index,
            onClick,
        )
    }
}
