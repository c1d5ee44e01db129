/*
 * Shows the kitchen admin screen: a switch that turns the kitchen on or off, the current access
 * code with a button to generate one, and a lazy list of pending kitchen orders. All three values
 * are collected from StateFlows on CocinaViewModel, and the switch and the code button call back
 * into that same view model rather than keeping local state. Each pending order is drawn as a
 * TarjetaCocina card whose "Listo" button runs a callback supplied by its caller.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.viewmodels.CocinaViewModel

/**
 * Administración de la cocina: habilitarla, generar su código de acceso y ver los tickets pendientes.
 */
@Composable
fun GestionCocinaScreen(
    onBack: () -> Unit,
    viewModel: CocinaViewModel
) {
    // Each collectAsState subscribes for as long as this composable stays in composition, and a
    // new emission recomposes only the code that reads that value.
    val habilitada by viewModel.habilitada.collectAsState()
    val codigo by viewModel.codigoAcceso.collectAsState()
    val pedidos by viewModel.pedidosPendientes.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF121212)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text("Cocina", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Cocina habilitada", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        if (habilitada) "Los meseros envían sus tickets a la cocina" else "Los tickets no se envían a la cocina",
                        color = Color(0xFF9E9E9E),
                        fontSize = 12.sp,
                    )
                }
                // The new checked value is ignored and toggleCocina is called instead, so the
                // switch shows whatever habilitada the view model emits next rather than its own
                // tapped position.
                Switch(checked = habilitada, onCheckedChange = { viewModel.toggleCocina() })
            }
        }

        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Código de acceso de la cocina", color = Color.White, fontWeight = FontWeight.Bold)
                // A null, empty or whitespace-only code all show "Sin código"; for example "  "
                // fails isNotBlank, takeIf yields null and the elvis picks the placeholder.
                Text(
                    codigo?.takeIf { it.isNotBlank() } ?: "Sin código",
                    color = Color(0xFF81C784),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The label uses the same blank test as the text above, so "Generar nuevo código"
                // appears only when a real code is shown; both labels call the same generarCodigo.
                Button(
                    onClick = { viewModel.generarCodigo() },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32), contentColor = Color.White),
                ) { Text(if (codigo.isNullOrBlank()) "Generar código" else "Generar nuevo código") }
            }
        }

        Text("Pedidos pendientes (${pedidos.size})", color = Color.White, fontWeight = FontWeight.Bold)
        // Rebuilt only when the pedidos list or the view model changes, so the item lambda below
        // reuses one content object across recompositions that leave both unchanged.
        val contenido = remember(pedidos, viewModel) { GestionCocinaItemContent(pedidos, viewModel) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Count, key and content type are all derived from the same pedidos snapshot, so index
            // lookups stay in step; GestionCocinaNoContentType returns null for every order, so
            // all rows share one content type.
            items(
                count = pedidos.size,
                key = GestionCocinaItemKey({ it.id }, pedidos),
                contentType = GestionCocinaItemContentType(GestionCocinaNoContentType, pedidos),
            ) { index -> contenido.invoke(this, index) }
        }
    }
}

/** Ticket pendiente con su botón "listo". */
@Composable
fun TarjetaCocina(pedido: PedidoCocina, onListo: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF263238))) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Take-away orders get a suffix after the table, e.g. mesa "Mesa 4" becomes "Mesa
                // 4 · PARA LLEVAR".
                Text(
                    if (pedido.paraLlevar) "${pedido.mesa} · PARA LLEVAR" else pedido.mesa,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                Text(pedido.meseroNombre, color = Color(0xFFB0BEC5), fontSize = 12.sp)
                // One line per ordered item, quantity first, e.g. cantidad 2 and nombre "Tacos"
                // give "2 × Tacos"; an empty items list adds no lines.
                pedido.items.forEach { Text("${it.cantidad} × ${it.nombre}", color = Color(0xFFECEFF1), fontSize = 13.sp) }
            }
            // Padding on an empty Spacer leaves a small gap between the text column and the
            // button.
            Spacer(Modifier.padding(4.dp))
            Button(
                onClick = onListo,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32), contentColor = Color.White),
            ) { Text("Listo") }
        }
    }
}
