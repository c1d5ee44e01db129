/*
 * Shows one open order's items and lets the waiter change quantities, remove items, edit kitchen
 * notes and hand the order to another active waiter. Items come from a flow supplied by
 * OrdenViewModel, and the total is recomputed from them on every recomposition. Local state flags
 * decide which of four dialogs is open: remove confirmation, note editor, waiter picker or
 * transfer-failure notice. Each dialog opens when its flag or target is set and closes when it is
 * cleared. FilaPlatilloEnOrden only draws a row and passes taps back up, so every change goes
 * through the view model and navigation goes through the callbacks.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.viewmodels.OrdenViewModel

/**
 * Screen entry point; it holds all dialog state itself, while data changes are delegated to
 * viewModel and leaving the screen is left to the onVolver, onCerrarVenta and onCuentaTraspasada
 * callbacks.
 */
@Composable
fun DetalleOrdenScreen(
    ordenId: String,
    mesa: String,
    paraLlevar: Boolean = false,
    onAgregarPlatillos: () -> Unit,
    onCerrarVenta: () -> Unit,
    onCuentaTraspasada: () -> Unit,
    onVolver: () -> Unit,
    viewModel: OrdenViewModel
) {
    // remember is keyed by ordenId, so the flow is built once per order and rebuilt only when the
    // order changes; without it every recomposition would request a new flow and restart
    // collection. Until the first emission the list is empty, so the empty-note placeholder shows
    // briefly.
    val detalles by remember(ordenId) { viewModel.detallesPorOrden(ordenId) }
        .collectAsState(initial = emptyList())
    // Worked example: items 2 × 35.5 and 1 × 20 give 91.0, shown as $91.00; an empty order sums to
    // zero.
    val total = detalles.sumOf { it.cantidad * it.precioUnitario }
    // collectAsState() without an initial value takes the flow's current value, so these two are
    // StateFlows read directly.
    val todosMeseros by viewModel.todosMeseros.collectAsState()
    val meseroActual by viewModel.meseroActual.collectAsState()
    // Active waiters other than the current one, candidates for taking over the order
    val otrosMeseros = remember(todosMeseros, meseroActual) {
        todosMeseros
            .filter { it.activo && it.rol == RolPersonal.MESERO && it.id != meseroActual?.id }
            .sortedBy { it.nombre }
    }
    // True while the waiter picker is open; it is set only by the footer transfer button.
    var mostrarTraspaso by remember { mutableStateOf(false) }
    // True while a reassignment is pending; it disables the picker rows and its cancel button and
    // blocks dismissal, so a second transfer cannot start before the callback arrives.
    var traspasando by remember { mutableStateOf(false) }
    // Set only when the reassignment callback reports failure.
    var mostrarAvisoTraspaso by remember { mutableStateOf(false) }
    // The item awaiting removal; non-null means the confirmation dialog is showing.
    var ordenEliminar by remember { mutableStateOf<DetalleOrden?>(null) }
    // The item whose note is being edited; non-null means the editor dialog is showing.
    var ordenEditar   by remember { mutableStateOf<DetalleOrden?>(null) }
    // Edit buffer shared by every note edit; the row's edit callback fills it from det.notas in
    // the same lambda that sets ordenEditar, so the dialog never opens with another item's text.
    var notaTexto     by remember { mutableStateOf("") }

    // Confirming removes the item and clears the target in one click; dismissing or cancelling
    // only clears the target, which closes the dialog without a change.
    ordenEliminar?.let { det ->
        AlertDialog(
            onDismissRequest = { ordenEliminar = null },
            confirmButton = { TextButton(onClick = { viewModel.eliminarDetalle(det); ordenEliminar = null }, content = ComposableSingletonsDetalleOrdenScreen.quitarText) },
            dismissButton = { TextButton(onClick = { ordenEliminar = null }, content = ComposableSingletonsDetalleOrdenScreen.cancelarQuitarText) },
            title = ComposableSingletonsDetalleOrdenScreen.quitarPlatilloTitle,
            text = { Text("¿Quitar \"${det.nombrePlatillo}\" de la nota?", color = Color(0xFFB0D4F1)) },
            containerColor = Color(0xFF132030)
        )
    }

    // Saving passes the trimmed buffer, so a note of only spaces is stored as empty and the row
    // then shows its no-note placeholder; cancelling drops the buffer, which is overwritten on the
    // next open anyway.
    ordenEditar?.let { det ->
        AlertDialog(
            onDismissRequest = { ordenEditar = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.actualizarNotaDetalle(det, notaTexto.trim()); ordenEditar = null
                }, content = ComposableSingletonsDetalleOrdenScreen.guardarText)
            },
            dismissButton = { TextButton(onClick = { ordenEditar = null }, content = ComposableSingletonsDetalleOrdenScreen.cancelarNotaText) },
            title = ComposableSingletonsDetalleOrdenScreen.notaParaCocinaTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The size is added in parentheses only when it is not blank, e.g. "Tacos
                    // (Grande)" versus just "Tacos".
                    Text(
                        det.nombrePlatillo + (if (det.tamanoNombre.isNotBlank()) " (${det.tamanoNombre})" else ""),
                        color = Color(0xFF4FC3F7), fontSize = 13.sp
                    )
                    // A multi-line field that shows 2 to 4 lines and capitalises each sentence, so
                    // longer kitchen instructions stay readable.
                    OutlinedTextField(
                        value = notaTexto, onValueChange = { notaTexto = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsDetalleOrdenScreen.notaEjemploLabel,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        singleLine = false, maxLines = 4, minLines = 2,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            cursorColor = Color(0xFF4FC3F7), focusedBorderColor = Color(0xFF4FC3F7),
                            unfocusedBorderColor = Color(0xFF2A4A6A)
                        )
                    )
                }
            },
            containerColor = Color(0xFF0D2540)
        )
    }

    // The only dismiss path is accepting; the waiter stays on this screen with the order
    // unchanged.
    if (mostrarAvisoTraspaso) {
        AlertDialog(
            onDismissRequest = { mostrarAvisoTraspaso = false },
            confirmButton = { TextButton(onClick = { mostrarAvisoTraspaso = false }, content = ComposableSingletonsDetalleOrdenScreen.aceptarText) },
            title = ComposableSingletonsDetalleOrdenScreen.traspasoFallidoTitle,
            text = ComposableSingletonsDetalleOrdenScreen.traspasoFallidoText,
            containerColor = Color(0xFF132030)
        )
    }

    // meseroActual is a delegated property and cannot be smart-cast. This local copy lets the
    // dialog pass a non-null waiter to reasignarCuentaAMesero.
    val actual = meseroActual
    // Shown only when both the flag is set and a current waiter exists, because the reassignment
    // needs the current waiter's id.
    if (mostrarTraspaso && actual != null) {
        AlertDialog(
            onDismissRequest = { if (!traspasando) mostrarTraspaso = false },
            confirmButton = ComposableSingletonsDetalleOrdenScreen.emptyContent,
            dismissButton = {
                TextButton(onClick = { mostrarTraspaso = false }, enabled = !traspasando, content = ComposableSingletonsDetalleOrdenScreen.cancelarTraspasoText)
            },
            title = ComposableSingletonsDetalleOrdenScreen.pasarCuentaTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The confirm slot is left empty; choosing a waiter row is itself the
                    // confirmation.
                    Text("La nota seguirá abierta. El otro mesero podrá agregar platillos y cerrar la venta.",
                        color = Color(0xFFB0D4F1), fontSize = 13.sp)
                    // Height is capped at 280.dp so a long staff list scrolls inside the dialog
                    // instead of pushing it off screen.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Rows are keyed by waiter id. A tap sets traspasando before the call, so
                        // the whole list locks at once.
                        items(otrosMeseros, key = { it.id }) { mesero ->
                            TextButton(
                                onClick = {
                                    traspasando = true
                                    viewModel.reasignarCuentaAMesero(ordenId, actual.id, mesero) { exito ->
                                        traspasando = false
                                        // The picker closes on both outcomes before anything else
                                        // happens, so the failure notice never stacks on top of
                                        // it.
                                        mostrarTraspaso = false
                                        // On success navigation is handed to the caller; on
                                        // failure only the notice opens.
                                        if (exito) onCuentaTraspasada() else mostrarAvisoTraspaso = true
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !traspasando
                            ) { Text(mesero.nombre, color = Color.White) }
                        }
                    }
                }
            },
            containerColor = Color(0xFF132030)
        )
    }

    // Layout from top to bottom: header, optional takeout banner, item list or placeholder filling
    // the remaining height, and a fixed footer.
    Box(modifier = Modifier.fillMaxSize()
        .background(Brush.verticalGradient(listOf(Color(0xFF0A1A2C), Color(0xFF0D2540))))) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal=8.dp, vertical=12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // Back navigation is left entirely to the caller; no state is saved here first.
                IconButton(onClick = onVolver, content = ComposableSingletonsDetalleOrdenScreen.volverIcon)
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(8.dp)) {
                        // For takeout orders mesa is shown as given; otherwise it is prefixed,
                        // e.g. "5" becomes "Mesa 5".
                        Text(if (paraLlevar) mesa else "Mesa $mesa", color=Color.White, fontSize=20.sp, fontWeight=FontWeight.Bold)
                        if (paraLlevar) {
                            Surface(shape=RoundedCornerShape(6.dp), color=Color(0xFF3A2A00), content=ComposableSingletonsDetalleOrdenScreen.paraLlevarLabel)
                        }
                    }
                    // Singular only for exactly one item: 1 gives "1 platillo", while 0 and 3 give
                    // "0 platillos" and "3 platillos".
                    Text("${detalles.size} ${if (detalles.size==1) "platillo" else "platillos"}",
                        color=if (paraLlevar) Color(0xFFFFB300) else Color(0xFF4FC3F7), fontSize=12.sp)
                }
            }

            // The amber banner and count colour both key off paraLlevar, so takeout orders are
            // marked in two places.
            if (paraLlevar) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF2A1A00)).padding(horizontal=20.dp, vertical=10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Default.ShoppingBag, null, modifier=Modifier.size(20.dp), tint=Color(0xFFFFB300))
                    Text("Pedido Para Llevar — preparar en empaque", color=Color(0xFFFFB300), fontSize=13.sp, fontWeight=FontWeight.Medium)
                }
            }

            HorizontalDivider(color = Color(0xFF1A3A5C))

            if (detalles.isEmpty()) {
                // weight(1f) lets the placeholder take the free space, which keeps the footer at
                // the bottom even with no items.
                Box(modifier=Modifier.weight(1f).fillMaxWidth(), contentAlignment=Alignment.Center) {
                    Column(horizontalAlignment=Alignment.CenterHorizontally) {
                        Text("🍽️", fontSize=48.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("Nota vacía\nAgrega platillos para comenzar",
                            color=Color(0xFF2A4A6A), fontSize=15.sp, textAlign=TextAlign.Center)
                    }
                }
            } else {
                LazyColumn(modifier=Modifier.weight(1f),
                    contentPadding=PaddingValues(horizontal=16.dp, vertical=12.dp),
                    verticalArrangement=Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by item id. Minus at 3 sends 2; at 1 or less it sends 0, so a
                    // negative quantity is never requested. The note callback fills the buffer
                    // before opening the editor.
                    items(detalles, key={it.id}) { det ->
                        FilaPlatilloEnOrden(det,
                            { viewModel.actualizarCantidadDetalle(det,det.cantidad+1) },
                            { if (det.cantidad<=1) viewModel.actualizarCantidadDetalle(det,0) else viewModel.actualizarCantidadDetalle(det,det.cantidad-1) },
                            { ordenEliminar=det }, { ordenEditar=det; notaTexto=det.notas })
                    }
                }
            }

            Surface(modifier=Modifier.fillMaxWidth(), color=Color(0xFF0A1A2C), shadowElevation=8.dp) {
                Column(modifier=Modifier.fillMaxWidth().padding(horizontal=20.dp, vertical=16.dp),
                    verticalArrangement=Arrangement.spacedBy(12.dp)) {
                    Row(modifier=Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically,
                        horizontalArrangement=Arrangement.SpaceBetween) {
                        Text("Total", color=Color(0xFFB0D4F1), fontSize=15.sp)
                        // String.format uses the default locale, so the decimal separator follows
                        // the device setting, e.g. 91.0 prints as $91.00 or $91,00.
                        Text("$${"%.2f".format(total)}", color=Color.White, fontSize=24.sp, fontWeight=FontWeight.Bold)
                    }
                    Row(modifier=Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.Top) {
                        OutlinedButton(onClick=onAgregarPlatillos, modifier=Modifier.weight(1f).height(48.dp),
                            shape=RoundedCornerShape(12.dp),
                            colors=ButtonDefaults.outlinedButtonColors(contentColor=Color(0xFF4FC3F7)),
                            border=ButtonDefaults.outlinedButtonBorder.copy(brush=SolidColor(Color(0xFF4FC3F7))), content=ComposableSingletonsDetalleOrdenScreen.agregarButtonText)
                        // Closing the sale is disabled and greyed out while the order has no
                        // items, so an empty order cannot be closed from here.
                        Button(onClick=onCerrarVenta, modifier=Modifier.weight(1f).height(48.dp),
                            enabled=detalles.isNotEmpty(), shape=RoundedCornerShape(12.dp),
                            colors=ButtonDefaults.buttonColors(
                                containerColor=if (detalles.isEmpty()) Color(0xFF1A3A5C) else Color(0xFF4FC3F7),
                                contentColor=Color(0xFF0A1A2C)), content=ComposableSingletonsDetalleOrdenScreen.cerrarVentaButtonText)
                    }
                    // Offered only when another active waiter and a current waiter both exist, and
                    // disabled while a transfer is pending.
                    if (otrosMeseros.isNotEmpty() && meseroActual != null) {
                        TextButton(onClick={ mostrarTraspaso=true }, modifier=Modifier.fillMaxWidth(), enabled=!traspasando, content=ComposableSingletonsDetalleOrdenScreen.pasarCuentaButtonText)
                    }
                }
            }
        }
    }
}

/**
 * Stateless row for one item: it shows the name, optional size, unit price, quantity stepper,
 * stored subtotal, remove button and note line, and reports each tap through its callbacks without
 * changing anything itself.
 */
@Composable
internal fun FilaPlatilloEnOrden(
    det: DetalleOrden,
    onSumar: () -> Unit, onRestar: () -> Unit,
    onEliminar: () -> Unit, onEditarNota: () -> Unit
) {
    Card(modifier=Modifier.fillMaxWidth(), shape=RoundedCornerShape(12.dp),
        colors=CardDefaults.cardColors(containerColor=Color(0xFF132030))) {
        Column(modifier=Modifier.fillMaxWidth().padding(horizontal=14.dp, vertical=10.dp)) {
            Row(modifier=Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically,
                horizontalArrangement=Arrangement.spacedBy(10.dp)) {
                Column(modifier=Modifier.weight(1f)) {
                    Text(det.nombrePlatillo, color=Color.White, fontSize=15.sp, fontWeight=FontWeight.SemiBold)
                    if (det.tamanoNombre.isNotBlank()) Text("Tamaño: ${det.tamanoNombre}", color=Color(0xFF81C784), fontSize=12.sp)
                    Text("$${"%.2f".format(det.precioUnitario)} c/u", color=Color(0xFF4FC3F7), fontSize=12.sp)
                }
                Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(4.dp)) {
                    // The minus button only calls onRestar; the rule for what happens at quantity
                    // 1 lives in the caller.
                    IconButton(onClick=onRestar, modifier=Modifier.size(32.dp), content=ComposableSingletonsDetalleOrdenScreen.menosIcon)
                    Text("${det.cantidad}", modifier=Modifier.widthIn(min=24.dp),
                        color=Color.White, fontSize=16.sp, fontWeight=FontWeight.Bold, textAlign=TextAlign.Center)
                    IconButton(onClick=onSumar, modifier=Modifier.size(32.dp), content=ComposableSingletonsDetalleOrdenScreen.masIcon)
                }
                Column(horizontalAlignment=Alignment.End) {
                    // Uses the stored det.subtotal, while the screen total multiplies cantidad by
                    // precioUnitario itself.
                    Text("$${"%.2f".format(det.subtotal)}", color=Color(0xFFFFD700), fontSize=14.sp, fontWeight=FontWeight.Bold)
                    IconButton(onClick=onEliminar, modifier=Modifier.size(28.dp), content=ComposableSingletonsDetalleOrdenScreen.eliminarIcon)
                }
            }
            Row(modifier=Modifier.fillMaxWidth().padding(top=4.dp),
                verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(6.dp)) {
                // isNotBlank means a note of only whitespace also shows the placeholder text.
                if (det.notas.isNotBlank())
                    Text("🍳 ${det.notas}", modifier=Modifier.weight(1f), color=Color(0xFFFFCC80), fontSize=12.sp)
                else
                    Text("Sin nota para cocina", modifier=Modifier.weight(1f), color=Color(0xFF3A5A7A), fontSize=12.sp)
                // Editing is always offered, with or without an existing note; the caller fills
                // the dialog from det.notas.
                IconButton(onClick=onEditarNota, modifier=Modifier.size(28.dp), content=ComposableSingletonsDetalleOrdenScreen.editarNotaIcon)
            }
        }
    }
}
