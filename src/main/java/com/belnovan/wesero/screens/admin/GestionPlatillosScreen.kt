/*
 * Lists the dishes grouped under their categories, with a switch to mark each one available or
 * not, an edit button, a delete button behind a confirmation dialog, and a floating button to
 * create a new dish. The dish list comes as a StateFlow from PlatilloViewModel, and the category
 * headers are derived from that same list, so each dish falls under exactly one header.
 * Availability changes and deletions go to the view model, while creation and editing are handed
 * to the caller through onCrearNuevo and onEditarPlatillo with the dish id.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.ui.components.ImagenPlatillo
import com.belnovan.wesero.viewmodels.PlatilloViewModel

/**
 * Lista de platillos agrupada por categoría, con disponibilidad, edición y eliminación.
 */
@Composable
fun GestionPlatillosScreen(
    onCrearNuevo: () -> Unit,
    onEditarPlatillo: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: PlatilloViewModel = viewModel()
) {
    val platillos by viewModel.platillos.collectAsState()
    // Holds the dish awaiting confirmation; a non-null value shows the dialog, and clearing it
    // hides the dialog.
    var platilloEliminar by remember { mutableStateOf<Platillo?>(null) }
    // Recomputed only when the dish list changes; equal category strings collapse into one header,
    // and the headers are ordered with CaseInsensitiveComparator.
    val categorias = remember(platillos) {
        platillos.map { it.categoria }.distinct().sortedWith(CaseInsensitiveComparator())
    }

    // Confirming calls eliminar with the whole dish before clearing the selection; dismissing or
    // cancelling only clears it.
    platilloEliminar?.let { platillo ->
        AlertDialog(
            onDismissRequest = { platilloEliminar = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.eliminar(platillo)
                        platilloEliminar = null
                    },
                    content = ComposableSingletonsGestionPlatillosScreen.eliminarText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { platilloEliminar = null },
                    content = ComposableSingletonsGestionPlatillosScreen.cancelarText
                )
            },
            title = ComposableSingletonsGestionPlatillosScreen.eliminarPlatilloTitle,
            text = { Text("¿Eliminar \"${platillo.nombre}\" del menú?", color = Color(0xFFCCAAAA)) },
            containerColor = Color(0xFF2C1515)
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, content = ComposableSingletonsGestionPlatillosScreen.volverIcon)
                Text(
                    "Gestionar Platillos",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The count is the size of the whole list, including dishes marked unavailable.
                Text(
                    "${platillos.size} platillos",
                    color = Color(0xFFCCAAAA),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(end = 16.dp)
                )
            }
            HorizontalDivider(color = Color(0xFF8B1A1A))

            // With no dishes the list is replaced by an empty-state message, and the floating
            // button is still drawn over it.
            if (platillos.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.Restaurant, contentDescription = null, tint = Color(0xFF5A3030), modifier = Modifier.size(72.dp))
                        Text("Sin platillos registrados", color = Color(0xFF8B5A5A), fontSize = 16.sp, textAlign = TextAlign.Center)
                        Text("Toca el botón + para agregar uno", color = Color(0xFF6B4040), fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each category adds a header row followed by its dishes, filtered by exact
                    // equality with the header string, so every dish appears once, under its own
                    // category.
                    categorias.forEach { categoria ->
                        item {
                            Text(
                                categoria,
                                color = Color(0xFFFFD700),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 6.dp)
                            )
                        }
                        // Keys are dish ids and all categories share one LazyColumn, so ids must
                        // be unique across the whole list, not just within a category; header rows
                        // carry no key.
                        items(
                            platillos.filter { it.categoria == categoria },
                            key = { it.id },
                            contentType = PlatillosNoContentType
                        ) { platillo ->
                            TarjetaPlatillo(
                                platillo = platillo,
                                onDisponible = { viewModel.cambiarDisponibilidad(platillo.id, it) },
                                onEditar = { onEditarPlatillo(platillo.id) },
                                onEliminar = { platilloEliminar = platillo }
                            )
                        }
                    }
                    // Added after every category, so it is the last row of the list.
                    item(content = ComposableSingletonsGestionPlatillosScreen.spacerForFab)
                }
            }
        }

        // Declared after the Column inside the same Box, so it is drawn on top of the list at the
        // bottom-right corner.
        FloatingActionButton(
            onClick = onCrearNuevo,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(24.dp),
            shape = CircleShape,
            containerColor = Color(0xFFFFD700),
            contentColor = Color(0xFF2C0A0A),
            content = ComposableSingletonsGestionPlatillosScreen.agregarPlatilloIcon
        )
    }
}

/**
 * Draws one dish row and forwards each control to a callback, holding no state of its own;
 * availability both darkens the card and sets the switch.
 */
@Composable
private fun TarjetaPlatillo(
    platillo: Platillo,
    onDisponible: (Boolean) -> Unit,
    onEditar: () -> Unit,
    onEliminar: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (platillo.disponible) Color(0xFF3A1515) else Color(0xFF1E1010)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Icon type, image URI and dish id are passed through to ImagenPlatillo, which is
            // clipped to a rounded 52 dp square.
            ImagenPlatillo(
                tipoIcono = platillo.tipoIcono,
                imagenUri = platillo.imagenUri,
                platilloId = platillo.id,
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(platillo.nombre, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The first dollar sign is literal and the template prints the price with two
                // decimals, e.g. precio 12.5 shows "$12.50".
                Text("$${"%.2f".format(platillo.precio)}", color = Color(0xFFFFD700), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The size line appears only when tieneTamanos is true, listing each size name
                // joined with " · ".
                if (platillo.tieneTamanos) {
                    Text(
                        platillo.tamanos.joinToString(" · ") { it.nombre },
                        color = Color(0xFF9A7070),
                        fontSize = 11.sp
                    )
                }
            }
            // The switch keeps no state of its own: it shows platillo.disponible and passes the
            // tapped value to onDisponible, so it moves only when a dish with a new disponible
            // value is passed in.
            Switch(
                checked = platillo.disponible,
                onCheckedChange = onDisponible,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = Color(0xFF81C784),
                    uncheckedTrackColor = Color(0xFF5A3030)
                )
            )
            IconButton(onClick = onEditar, content = ComposableSingletonsGestionPlatillosScreen.editarIcon)
            IconButton(onClick = onEliminar, content = ComposableSingletonsGestionPlatillosScreen.eliminarIcon)
        }
    }
}
