/*
 * Lets a waiter build a cart of dishes for the note `ordenId` at table `mesa`, review it with a
 * kitchen comment per line, and confirm it. The dish list and the cart come from `OrdenViewModel`
 * flows collected as state, and every change goes back through the view model (`ajustarCarrito`,
 * `actualizarNotasItemCarrito`, `confirmarCarritoEnOrden`), so the screen only reads them. Two
 * local states steer the UI: `revisando` switches between the grid and the review list, and
 * `platilloConTamanos` holds the dish whose size dialog is open. The grid cards and
 * `mostrarTamanos` can set that dish because they receive the `MutableState` itself. The cart is
 * cleared whenever `ordenId` changes, and confirming saves before navigating.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.ui.components.ImagenPlatillo
import com.belnovan.wesero.viewmodels.ItemCarrito
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.belnovan.wesero.screens.mesero.ComposableSingletonsSeleccionarPlatillosScreen as Textos

/**
 * Agrega platillos a una nota: cuadrícula de platillos disponibles (con selector de tamaño), luego
 * una revisión con comentarios para cocina por línea; al confirmar se guardan en la nota y se envía
 * el pedido a cocina.
 */
@Composable
fun SeleccionarPlatillosScreen(
    ordenId: String,
    mesa: String,
    onVerDetalle: () -> Unit,
    onVolver: () -> Unit,
    ordenViewModel: OrdenViewModel
) {
    // Recomposes the screen each time the view model emits a new list of available dishes.
    val platillos by ordenViewModel.platillosDisponibles.collectAsState()
    // Keeps the `State` object, not only its value, so it can be handed to `ItemsContent` below.
    // `contenido` is remembered per dish list only, so a cart map captured there would stay as it
    // was when it was built.
    val carritoState = ordenViewModel.carrito.collectAsState()
    val carrito by carritoState
    // When null, no dialog is shown; a dish here opens the size dialog for it. It stays a
    // `MutableState` rather than a delegate so it can be passed to code that sets it, such as
    // `mostrarTamanos`.
    val platilloConTamanos = remember { mutableStateOf<Platillo?>(null) }
    // False shows the dish grid and true shows the review list. It is held with `remember`, so it
    // resets to the grid whenever the screen leaves composition.
    var revisando by remember { mutableStateOf(false) }

    // Cada visita empieza con el carrito vacío, para no llevar platillos de otra nota.
    LaunchedEffect(ordenId) { ordenViewModel.limpiarCarrito() }

    // Sums effective price times quantity over all cart lines. For example, 2 × 45.50 plus 1 ×
    // 30.00 gives 121.0, shown as $121.00; an empty cart gives 0.
    val total = carrito.values.sumOf { it.precioEfectivo * it.cantidad }
    // Counts units, not lines: the same cart gives 2 + 1 = 3.
    val piezas = carrito.values.sumOf { it.cantidad }

    // The dialog exists only while a dish is set. Dismissing it or pressing the confirm button
    // clears it. The +/− buttons change the cart at once, so closing the dialog undoes nothing.
    platilloConTamanos.value?.let { platillo ->
        AlertDialog(
            onDismissRequest = { platilloConTamanos.value = null },
            containerColor = Color(0xFF132030),
            title = { Text(platillo.nombre, color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows one row per size. Each (dish, size) pair is its own cart line, so the
                    // count is found by matching both the dish id and the size, and it falls back
                    // to 0 when that pair is not in the cart.
                    platillo.tamanos.forEach { tamano ->
                        val cantidad = carrito.values
                            .firstOrNull { it.platillo.id == platillo.id && it.tamano == tamano }?.cantidad ?: 0
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(tamano.nombre, color = Color.White, fontSize = 15.sp)
                                // `"%.2f".format` uses the default locale, so 45.5 becomes "45.50"
                                // here, but some locales would print a decimal comma.
                                Text("$${"%.2f".format(tamano.precio)}", color = Color(0xFF4FC3F7), fontSize = 12.sp)
                            }
                            // Disabled at 0, so this dialog never asks `ajustarCarrito` to remove
                            // a size that is not in the cart.
                            IconButton(
                                onClick = { ordenViewModel.ajustarCarrito(platillo, -1, tamano) },
                                enabled = cantidad > 0,
                                content = Textos.menosIcon
                            )
                            // The minimum width keeps the + button from shifting when the count
                            // grows from one digit to two.
                            Text("$cantidad", modifier = Modifier.widthIn(min = 24.dp), color = Color.White,
                                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            IconButton(
                                onClick = { ordenViewModel.ajustarCarrito(platillo, 1, tamano) },
                                content = Textos.masIcon
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { platilloConTamanos.value = null }, content = Textos.listoTamanosText)
            }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A1A2C), Color(0xFF0D2540))))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In review mode, back returns to the grid and keeps the cart; only from the grid
                // does it leave through `onVolver`.
                IconButton(
                    onClick = { if (revisando) revisando = false else onVolver() },
                    content = Textos.volverIcon
                )
                Column {
                    // The title follows the mode, so the same header serves both steps.
                    Text(if (revisando) "Revisar pedido" else "Agregar platillos",
                        color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Mesa $mesa", color = Color(0xFF4FC3F7), fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = Color(0xFF1A3A5C))

            if (!revisando) {
                // With no dishes, only the message is shown, but the bottom bar below still
                // appears if the cart already holds lines.
                if (platillos.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No hay platillos disponibles", color = Color(0xFF2A4A6A), fontSize = 16.sp)
                    }
                } else {
                    // The content lambda is rebuilt only when the dish list changes. Cart and
                    // dialog changes reach it through the two state objects passed in.
                    val contenido = remember(platillos) {
                        ItemsContent(platillos, ordenViewModel, carritoState, platilloConTamanos)
                    }
                    // Adaptive columns fit as many cells of at least 150dp as the width allows.
                    // For example, 360dp minus 24dp of padding leaves 336dp, and (336 + 10) / (150
                    // + 10) gives 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 150.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keys are dish ids, so they must be unique within the list, because a
                        // lazy grid rejects duplicate keys. Each dish takes exactly one cell.
                        items(
                            count = platillos.size,
                            key = ItemsKeyAt({ (it as Platillo).id }, platillos),
                            span = ItemsSpanAt({ _, _ -> GridItemSpan(1) }, platillos),
                            contentType = ItemsContentTypeAt(ItemsDefaultKey(), platillos)
                        ) { index -> contenido.invoke(this, index) }
                        // Espacio final para que la barra inferior no tape la última fila.
                        item(span = { GridItemSpan(maxLineSpan) }, content = Textos.espacioFinalItem)
                    }
                }
            } else {
                // A banner above the review list.
                Surface(color = Color(0xFF132030), contentColor = Color(0xFF4FC3F7)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                        content = Textos.comentariosCocinaText
                    )
                }
                // The weight makes the list take the height left under the header and banner.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by `claveCarrito` keeps each text field tied to its own line when
                    // other lines disappear. Every keystroke goes through the view model and comes
                    // back in the cart flow as the field's value.
                    items(carrito.values.toList(), key = { it.claveCarrito }) { item ->
                        LineaRevision(item) { ordenViewModel.actualizarNotasItemCarrito(item.claveCarrito, it) }
                    }
                }
            }
        }

        // The bar overlays the bottom of the `Box` and appears only while the cart has at least
        // one line; that is why the grid ends with a spacer.
        if (carrito.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                color = Color(0xFF0A1A2C),
                shadowElevation = 8.dp
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Uses the singular only for exactly one unit: 1 shows "platillo" and 0 or
                        // 2 show "platillos".
                        Text("$piezas ${if (piezas == 1) "platillo" else "platillos"}",
                            color = Color(0xFFB0D4F1), fontSize = 14.sp)
                        Text("$${"%.2f".format(total)}", color = Color.White, fontSize = 20.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    // The grid step offers only moving to review, and the review step offers going
                    // back to editing or confirming.
                    if (!revisando) {
                        Button(
                            onClick = { revisando = true },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF4FC3F7),
                                contentColor = Color(0xFF0A1A2C)
                            ),
                            content = Textos.revisarPedidoButtonText
                        )
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedButton(
                                onClick = { revisando = false },
                                modifier = Modifier.weight(1f).height(50.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF4FC3F7)),
                                content = Textos.editarPedidoButtonText
                            )
                            // Confirmation is requested first, and `onVerDetalle` runs right after
                            // without waiting for any result of it.
                            Button(
                                onClick = {
                                    ordenViewModel.confirmarCarritoEnOrden(ordenId, mesa)
                                    onVerDetalle()
                                },
                                modifier = Modifier.weight(1f).height(50.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF4FC3F7),
                                    contentColor = Color(0xFF0A1A2C)
                                ),
                                content = Textos.listoPedidoButtonText
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Una línea del carrito en la revisión, con su comentario para cocina. */
@Composable
private fun LineaRevision(item: ItemCarrito, onNotas: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF132030))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Builds a label such as "2 × Tacos (Grande)"; a line with no size gets no
                // parenthesis.
                Text(
                    "${item.cantidad} × ${item.platillo.nombre}" + (item.tamano?.let { " (${it.nombre})" } ?: ""),
                    modifier = Modifier.weight(1f),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
                // The line subtotal, for example 2 × 45.50 = $91.00.
                Text("$${"%.2f".format(item.precioEfectivo * item.cantidad)}",
                    color = Color(0xFFFFD700), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // The field shows `item.notas` from the cart, so typed text appears only once the view
            // model updates the cart and this line recomposes.
            OutlinedTextField(
                value = item.notas,
                onValueChange = onNotas,
                modifier = Modifier.fillMaxWidth(),
                label = Textos.notasLabel,
                placeholder = Textos.notasPlaceholder,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = campoColoresAzul()
            )
        }
    }
}

/**
 * Una tarjeta de la cuadrícula: tocarla agrega una pieza (o abre los tamaños), y el botón de quitar
 * aparece cuando el platillo ya está en el carrito.
 */
@Composable
internal fun TarjetaPlatilloSeleccion(
    platillo: Platillo,
    cantidad: Int,
    tieneTamanos: Boolean,
    onAgregar: () -> Unit,
    onQuitar: () -> Unit
) {
    // Tapping anywhere on the card calls `onAgregar`. The darker colour marks a dish that already
    // has units in the cart.
    Card(
        onClick = onAgregar,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (cantidad > 0) Color(0xFF1A3A5C) else Color(0xFF132030)
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            ImagenPlatillo(
                tipoIcono = platillo.tipoIcono,
                imagenUri = platillo.imagenUri,
                platilloId = platillo.id,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
            )
            Text(platillo.nombre, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, maxLines = 2)
            // A dish with sizes lists the size names, such as "Chico · Grande", instead of one
            // price, since its price depends on the size chosen.
            Text(
                if (tieneTamanos) platillo.tamanos.joinToString(" · ") { it.nombre }
                else "$${"%.2f".format(platillo.precio)}",
                color = if (tieneTamanos) Color(0xFF81C784) else Color(0xFFFFD700),
                fontSize = 12.sp, textAlign = TextAlign.Center
            )
            // The remove button and count appear only when at least one unit is in the cart, so
            // `onQuitar` cannot be tapped at 0.
            if (cantidad > 0) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Surface(shape = CircleShape, color = Color(0xFF2A1515), contentColor = Color(0xFFFF6B6B)) {
                        IconButton(onClick = onQuitar, modifier = Modifier.size(28.dp), content = Textos.quitarIcon)
                    }
                    Text("$cantidad", color = Color(0xFF4FC3F7), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Abre el selector de tamaños para el platillo. */
internal fun mostrarTamanos(platilloConTamanos: MutableState<Platillo?>, platillo: Platillo) {
    // Setting the state makes the screen show the size dialog for this dish on its next
    // recomposition.
    platilloConTamanos.value = platillo
}

/** El carrito que guarda el estado recolectado por la pantalla. */
@Suppress("UNCHECKED_CAST")
internal fun obtenerCarrito(carritoDelegate: State<*>): Map<String, ItemCarrito> =
    carritoDelegate.value as Map<String, ItemCarrito>
