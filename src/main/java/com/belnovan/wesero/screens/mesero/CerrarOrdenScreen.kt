/*
 * Handles checkout for one order: its detail lines come from OrdenViewModel as a flow, and the
 * total is summed from them. The waiter picks a payment method from METODOS_PAGO. Cash opens a
 * received-amount field with live change, and transfer shows the restaurant's clabe with an option
 * to share it. "COBRAR" opens a confirmation dialog, whose confirm calls cerrarNota with the
 * method's key. When the view model's closed flag turns true, a non-dismissable dialog offers the
 * WhatsApp ticket and a finish action. Finish resets that flag before handing order, table and
 * waiter to onConfirmar.
 */
package com.belnovan.wesero.screens.mesero

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.belnovan.wesero.screens.mesero.ComposableSingletonsCerrarOrdenScreen as Textos

/**
 * The clave strings are what the screen compares against ("EFECTIVO", "TRANSFERENCIA") and what
 * cerrarNota receives, while etiqueta is the visible label. List order sets the chip order.
 */
private val METODOS_PAGO = listOf(
    MetodoPago("EFECTIVO", "Efectivo", "💵", Color(0xFF81C784)),
    MetodoPago("TRANSFERENCIA", "Transferencia", "🏦", Color(0xFF4FC3F7)),
    MetodoPago("TARJETA", "Tarjeta", "💳", Color(0xFFFFB300)),
)

/**
 * Cobro de una nota: resumen, método de pago (con el cambio en efectivo y la clabe para
 * transferencia) y cierre de la venta. Tras cerrar se puede enviar el ticket por WhatsApp.
 */
@Composable
fun CerrarOrdenScreen(
    ordenId: String,
    mesa: String,
    onConfirmar: (ordenId: String, mesa: String, meseroId: String, meseroNombre: String) -> Unit,
    onVolver: () -> Unit,
    ordenViewModel: OrdenViewModel
) {
    // The activity context is needed to start the WhatsApp intent from the click handlers.
    val context = LocalContext.current
    // The flow is created once per ordenId, so recompositions don't request it again. Until it
    // emits, the list is empty, which makes the total 0 and keeps "COBRAR" disabled.
    val detalles by remember(ordenId) { ordenViewModel.detallesPorOrden(ordenId) }
        .collectAsState(initial = emptyList())
    val meseroActual by ordenViewModel.meseroActual.collectAsState()
    val ordenCerrada by ordenViewModel.ordenCerrada.collectAsState()
    val clabe by ordenViewModel.clabeInterbancaria.collectAsState()
    // The total is recomputed on each recomposition from quantity times unit price, so 2 × 45.0
    // plus 1 × 30.0 gives 120.0. It does not add up the subtotal shown on each line.
    val total = detalles.sumOf { it.cantidad * it.precioUnitario }

    // No method is selected on entry, and charging stays disabled until one is picked.
    var metodo by remember { mutableStateOf<MetodoPago?>(null) }
    var montoRecibido by remember { mutableStateOf("") }
    var confirmando by remember { mutableStateOf(false) }
    // Text that is empty or does not parse counts as 0.0 received, so with no amount entered the
    // change equals minus the total.
    val recibido = montoRecibido.toDoubleOrNull() ?: 0.0
    // A positive value is change owed and a negative one is money still missing: 200 received on a
    // 120.0 total gives 80.0 change.
    val cambio = recibido - total

    // The text is URI-encoded into the wa.me link, so line breaks and symbols reach the chat
    // intact. The same helper sends both the ticket and the clabe message.
    val enviarWhatsApp = { texto: String ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/?text=" + Uri.encode(texto))))
    }

    // Confirm hides this dialog before calling cerrarNota, and the screen learns of the result
    // only through the closed flag collected above.
    if (confirmando) {
        AlertDialog(
            onDismissRequest = { confirmando = false },
            containerColor = Color(0xFF132030),
            title = Textos.confirmarCierreTitle,
            text = {
                Text(
                    "Total: $${"%.2f".format(total)} · ${metodo?.etiqueta ?: ""}",
                    color = Color(0xFFB0D4F1)
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmando = false
                        metodo?.let { ordenViewModel.cerrarNota(ordenId, it.clave) }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4FC3F7),
                        contentColor = Color(0xFF0A1A2C)
                    ),
                    content = Textos.confirmarButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmando = false }, content = Textos.cancelarText)
            }
        )
    }

    // Its dismiss handler is empty, so tapping outside or pressing back does not close it; only
    // the finish action leaves this dialog.
    if (ordenCerrada) {
        AlertDialog(
            onDismissRequest = {},
            containerColor = Color(0xFF132030),
            title = Textos.ventaCerradaTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Total cobrado: $${"%.2f".format(total)} · ${metodo?.etiqueta ?: ""}",
                        color = Color(0xFFB0D4F1))
                    // Change is repeated here only for cash when the amount received covers the
                    // total, using the same method and amount state as the form.
                    if (metodo?.clave == "EFECTIVO" && cambio >= 0) {
                        Text("Cambio: $${"%.2f".format(cambio)}", color = Color(0xFFFFD700),
                            fontWeight = FontWeight.Bold)
                    }
                    // The ticket is built from the current lines and total, and the method label
                    // falls back to empty if none is set.
                    Button(
                        onClick = { enviarWhatsApp(textoTicket(mesa, detalles, total, metodo?.etiqueta ?: "")) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF25D366),
                            contentColor = Color.White
                        ),
                        content = Textos.enviarTicketButtonText
                    )
                    // The closed flag is reset before navigating, so returning to checkout does
                    // not reopen this dialog. A missing waiter is passed as empty id and name.
                    TextButton(
                        onClick = {
                            ordenViewModel.resetearOrdenCerrada()
                            onConfirmar(ordenId, mesa, meseroActual?.id ?: "", meseroActual?.nombre ?: "")
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        content = Textos.finalizarText
                    )
                }
            },
            confirmButton = Textos.emptyContent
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
                IconButton(onClick = onVolver, content = Textos.volverIcon)
                Column {
                    Text("Cerrar venta", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Mesa $mesa", color = Color(0xFF4FC3F7), fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = Color(0xFF1A3A5C))

            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)
            ) {
                item(content = Textos.resumenPedidoItem)
                // Lines are keyed by detail id, which must be unique because LazyColumn throws on
                // duplicate keys.
                items(detalles, key = { it.id }) { det ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text("${det.cantidad} × ${det.nombrePlatillo}", modifier = Modifier.weight(1f),
                            color = Color.White, fontSize = 14.sp)
                        Text("$${"%.2f".format(det.subtotal)}", color = Color(0xFFB0D4F1), fontSize = 14.sp)
                    }
                }
                item(content = Textos.divisorTotalItem)
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Total", color = Color(0xFFB0D4F1), fontSize = 16.sp)
                        Text("$${"%.2f".format(total)}", color = Color.White, fontSize = 26.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
                item(content = Textos.espacioTotalItem)
                item {
                    Text("Método de pago", color = Color(0xFF4FC3F7), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each chip takes equal width, and tapping one replaces the selection.
                        // There is no way to deselect, so once a method is chosen one always stays
                        // chosen.
                        METODOS_PAGO.forEach { m ->
                            FilterChip(
                                modifier = Modifier.weight(1f),
                                selected = metodo == m,
                                onClick = { metodo = m },
                                label = { Text("${m.emoji} ${m.etiqueta}", maxLines = 1, fontSize = 12.sp) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = Color(0xFF132030),
                                    labelColor = m.color,
                                    selectedContainerColor = m.color,
                                    selectedLabelColor = Color(0xFF0A1A2C)
                                )
                            )
                        }
                    }
                }
                item(content = Textos.divisorPagoItem)
                // The amount item exists only while cash is selected. montoRecibido lives at
                // screen level, so switching methods hides the typed amount without clearing it.
                if (metodo?.clave == "EFECTIVO") {
                    item {
                        // Input is accepted only if it is all digits and dots with at most one
                        // dot. "12.5" passes, while "12.5.3", "1,5" and "-3" are rejected, leaving
                        // the field unchanged.
                        OutlinedTextField(
                            value = montoRecibido,
                            onValueChange = { nuevo ->
                                if (nuevo.count { it == '.' } <= 1 && nuevo.all { it.isDigit() || it == '.' }) {
                                    montoRecibido = nuevo
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = Textos.montoRecibidoLabel,
                            placeholder = Textos.montoPlaceholder,
                            leadingIcon = Textos.signoPesoIcon,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = campoColoresAzul()
                        )
                        // 100 received on a 120.0 total shows "Faltan $20.00" in red, and 150
                        // shows "Cambio: $30.00" in gold.
                        if (montoRecibido.isNotBlank()) {
                            Text(
                                if (cambio >= 0) "Cambio: $${"%.2f".format(cambio)}"
                                else "Faltan $${"%.2f".format(-cambio)}",
                                modifier = Modifier.padding(top = 8.dp),
                                color = if (cambio >= 0) Color(0xFFFFD700) else Color(0xFFFF6B6B),
                                fontSize = 18.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                // A null clabe shows the "no clabe registered" text and no share button.
                if (metodo?.clave == "TRANSFERENCIA") {
                    item {
                        Text(
                            clabe?.let { "Clabe interbancaria: $it" } ?: "El restaurante no tiene clabe registrada",
                            color = Color(0xFFB0D4F1), fontSize = 14.sp
                        )
                        // The shared message holds the clabe and the total formatted to two
                        // decimals, one per line.
                        clabe?.let { c ->
                            OutlinedButton(
                                onClick = {
                                    enviarWhatsApp("Clabe interbancaria: $c\nTotal a transferir: $${"%.2f".format(total)}")
                                },
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF25D366)),
                                content = Textos.enviarClabeButtonText
                            )
                        }
                    }
                }
                item(content = Textos.divisorFinalItem)
                item(content = Textos.espacioFinalItem)
            }

            Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFF0A1A2C), shadowElevation = 8.dp) {
                // Only a chosen method and at least one line are required; the cash amount plays
                // no part in enabling the button.
                Button(
                    onClick = { confirmando = true },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp).height(52.dp),
                    enabled = metodo != null && detalles.isNotEmpty(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4FC3F7),
                        contentColor = Color(0xFF0A1A2C)
                    )
                ) {
                    Text("COBRAR $${"%.2f".format(total)}", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Texto del ticket que se comparte por WhatsApp. */
private fun textoTicket(mesa: String, detalles: List<DetalleOrden>, total: Double, metodo: String): String =
    buildString {
        // For table 4 with two tacos at 90.00, the result is "Ticket · Mesa 4", then "2 × Tacos
        // $90.00", "Total: $90.00" and "Pago: Efectivo" on separate lines. The last line has no
        // trailing newline.
        append("Ticket · Mesa $mesa\n")
        detalles.forEach { append("${it.cantidad} × ${it.nombrePlatillo}  $${"%.2f".format(it.subtotal)}\n") }
        append("Total: $${"%.2f".format(total)}\n")
        append("Pago: $metodo")
    }
