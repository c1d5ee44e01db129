/*
 * Binds one PedidoCocina to its view model as a no-argument callback that calls marcarListo for
 * that order.
 */
package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.viewmodels.CocinaViewModel

internal class MarcarListoAction(private val viewModel: CocinaViewModel, private val pedido: PedidoCocina) :
    () -> Unit {
    override fun invoke() {
        viewModel.marcarListo(pedido)
    }
}
