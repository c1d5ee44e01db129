/*
 * Shows the kitchen queue: pending tickets from CocinaViewModel are drawn as a grid of coloured
 * notes, and the header shows how many are pending. Tapping a note opens a dialog with the table,
 * waiter, items and notes for that ticket. "Listo" calls marcarListo on the view model, while
 * "Cerrar" only hides the dialog. Which ticket is open is held in one nullable state, which the
 * grid content and the dialog both use.
 */
package com.belnovan.wesero.screens.cocina

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.viewmodels.CocinaViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Cola de la cocina: cada ticket pendiente es un post-it numerado, del más antiguo al más nuevo.
 * Al tocarlo se ve su detalle y "Listo" lo marca como preparado (avisa al mesero).
 */
@Composable
fun PantallaCocinaScreen(
    onBack: () -> Unit,
    viewModel: CocinaViewModel
) {
    // The queue arrives oldest first, so the first note is the next ticket to prepare.
    val pedidos by viewModel.pedidosPendientes.collectAsState()
    // The state is kept both as an object, handed to the grid's content builder, and as a delegate
    // the dialog reads and writes. Null means no dialog is shown.
    val pedidoDetalleState = remember { mutableStateOf<PedidoCocina?>(null) }
    var pedidoDetalle by pedidoDetalleState

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF121212))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text(
                "Cocina — ${pedidos.size} pendiente(s)",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // An empty queue replaces the grid with a centred message, and the header count reads 0.
        if (pedidos.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Sin pedidos pendientes", color = Color(0xFF9E9E9E), fontSize = 16.sp)
            }
        } else {
            // The content builder is rebuilt only when a new list instance arrives, so it always
            // works with the same list the key and span use.
            val contenido = remember(pedidos) { ItemsIndexedContentLambda(pedidos, pedidoDetalleState) }
            // Adaptive fits as many columns of at least 170dp as the width allows. At 800dp wide,
            // minus 24dp padding leaves 776dp, and (776 + 12) / (170 + 12) gives 4 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 170.dp),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each cell is keyed by the ticket id, so ids must be unique in the list because
                // duplicate keys make the grid throw. Every ticket spans exactly one cell.
                items(
                    count = pedidos.size,
                    key = ItemsIndexedKeyLambda({ _, item -> (item as PedidoCocina).id }, pedidos),
                    span = ItemsIndexedSpanLambda({ _, _ -> GridItemSpan(1) }, pedidos),
                    contentType = ItemsIndexedTypeLambda(pedidos),
                ) { index -> contenido.invoke(this, index) }
            }
        }
    }

    // The dialog shows the ticket captured when it was opened, not a lookup in the current queue.
    // "Listo" marks it ready first and then clears the selection, while dismissing or "Cerrar"
    // only clears it.
    pedidoDetalle?.let { pedido ->
        AlertDialog(
            onDismissRequest = { pedidoDetalle = null },
            title = { Text(if (pedido.paraLlevar) "${pedido.mesa} · PARA LLEVAR" else pedido.mesa) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Mesero: ${pedido.meseroNombre}", fontSize = 13.sp)
                    // Each item line is quantity and name, and an orange indented notes line
                    // follows only when its notes are not blank.
                    pedido.items.forEach { item ->
                        Text("${item.cantidad} × ${item.nombre}", fontWeight = FontWeight.Bold)
                        if (item.notas.isNotBlank()) Text("   ${item.notas}", fontSize = 13.sp, color = Color(0xFFFFB74D))
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.marcarListo(pedido)
                        pedidoDetalle = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                ) { Text("Listo") }
            },
            dismissButton = { TextButton(onClick = { pedidoDetalle = null }) { Text("Cerrar") } },
        )
    }
}

/** Post-it de un ticket: número, mesa, mesero y cuántos platillos lleva. */
@Composable
fun PostItPedido(pedido: PedidoCocina, numero: Int, index: Int, onClick: () -> Unit) {
    // Alternating colours tell neighbouring notes apart; dark text stays readable on both.
    val fondo = if (index % 2 == 0) Color(0xFFFFF59D) else Color(0xFFFFCC80)
    // Because clickable comes before padding, the tap area covers the whole note, padding
    // included. The colour alternates on index parity, so index 0 is yellow and index 1 is orange.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 140.dp)
            .background(fondo, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The printed number comes from the numero parameter, which is separate from the index
        // used for the colour.
        Text("#$numero", color = Color(0xFF5D4037), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(pedido.mesa, color = Color(0xFF212121), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (pedido.paraLlevar) Text("PARA LLEVAR", color = Color(0xFFB71C1C), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(pedido.meseroNombre, color = Color(0xFF424242), fontSize = 13.sp)
        // This counts dishes by quantity rather than by line, so 2 tacos plus 1 water reads "3
        // platillo(s)".
        Text("${pedido.items.sumOf { it.cantidad }} platillo(s)", color = Color(0xFF424242), fontSize = 13.sp)
        // The timestamp is taken as epoch milliseconds and shown as 24-hour hours and minutes in
        // the device's default time zone.
        Text(
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(pedido.timestamp)),
            color = Color(0xFF616161),
            fontSize = 12.sp,
        )
    }
}
