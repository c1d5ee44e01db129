/*
 * Renders one dish cell of a lazy grid. It casts the item at the index to Platillo, totals that
 * dish's quantity across the cart, and shows a selection card. The card's add and remove taps go
 * one of two ways. For dishes with sizes, they hand the dish to mostrarTamanos through
 * platilloConTamanos. Otherwise they change the cart by one through the view model.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.viewmodels.OrdenViewModel

internal class ItemsContent(
    private val items: List<Any?>,
    private val viewModel: OrdenViewModel,
    private val carritoDelegate: State<*>,
    private val platilloConTamanos: MutableState<Platillo?>
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Every entry in items must be a Platillo; any other value makes this cast throw
        // ClassCastException.
        val platillo = items[index] as Platillo
        // Suma las cantidades de todas las entradas del carrito para este platillo (p. ej. distintos tamaños)
        val cantidad = obtenerCarrito(carritoDelegate)
            .values.filter { it.platillo.id == platillo.id }
            .sumOf { it.cantidad }

        // If cart entries for this dish hold 2 and 1, the card shows 3. For sized dishes, add and
        // remove make the identical mostrarTamanos call.
        TarjetaPlatilloSeleccion(
            platillo = platillo,
            cantidad = cantidad,
            tieneTamanos = platillo.tieneTamanos,
            onAgregar = {
                if (platillo.tieneTamanos)
                    mostrarTamanos(
                        platilloConTamanos,
                        platillo
                    )
                else viewModel.ajustarCarrito(platillo, 1)
            },
            onQuitar = {
                if (platillo.tieneTamanos)
                    mostrarTamanos(
                        platilloConTamanos,
                        platillo
                    )
                else viewModel.ajustarCarrito(platillo, -1)
            }
        )
    }

}
