/*
 * Renders a waiter's home panel: a header with a greeting and an open-note count, a list of that
 * waiter's open orders as tappable cards, a floating button for a new note, and a dialog for
 * kitchen notifications. Data comes from OrdenViewModel as two flows, one of open orders filtered
 * by meseroId and one of kitchen notifications. All navigation goes up through caller-supplied
 * callbacks. Each card is drawn by TarjetaNota, which formats the elapsed time through
 * tiempoTranscurrido.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.viewmodels.OrdenViewModel
import java.util.concurrent.TimeUnit

/**
 * Holds no state of its own beyond the two collected flows. Every user action is handed to a
 * callback: onNuevaNota from the floating button, onVerNota with the tapped order's id, and
 * onCerrarSesion from the header icon. Kitchen notifications are the exception and are
 * acknowledged directly on the view model.
 */
@Composable
fun PanelMeseroScreen(
    meseroId         : String,
    nombreMesero     : String,
    onNuevaNota      : () -> Unit,
    onVerNota        : (String) -> Unit,
    onCerrarSesion   : () -> Unit,
    viewModel        : OrdenViewModel
) {
    // remember is keyed on meseroId, so the flow is built once per waiter instead of on every
    // recomposition, and a different meseroId rebuilds it. Because collection starts from an empty
    // list, the empty placeholder and "0 notas abiertas" show until the first emission arrives.
    val ordenesAbiertas by remember(meseroId) {
        viewModel.ordenesAbiertasPorMesero(meseroId)
    }.collectAsState(initial = emptyList())

    // ── Notificación de cocina pendiente ──
    // Se muestra la primera en un diálogo; al cerrarlo o tocar el botón se marca como leída.
    val notificaciones by viewModel.notificacionesCocina.collectAsState()
    // notificacionesCocina is collected without an initial value, which Compose allows only for a
    // StateFlow. An empty list yields null here, so no dialog is composed. The dialog is
    // recomposed from the list's head each time, so what appears after acknowledging depends on
    // how the view model updates that list.
    val notificacionPendiente = notificaciones.firstOrNull()

    if (notificacionPendiente != null) {
        // Dismissing by back or an outside tap and pressing OK both run the same call with the id
        // captured at this composition. There is no separate dismiss button.
        AlertDialog(
            onDismissRequest = {
                viewModel.marcarNotificacionLeida(notificacionPendiente.id)
            },
            containerColor   = Color(0xFF132030),
            icon = {
                Icon(Icons.Default.Notifications,
                    contentDescription = null,
                    tint  = Color(0xFF4FC3F7),
                    modifier = Modifier.size(32.dp))
            },
            title = {
                Text("¡Pedido listo!",
                    color      = Color(0xFF4FC3F7),
                    fontWeight = FontWeight.Bold,
                    fontSize   = 18.sp)
            },
            text = {
                Text(
                    "El pedido de la Mesa ${notificacionPendiente.mesa} está listo.\n¡Ya puedes pasar por él a cocina!",
                    color    = Color(0xFFCCCCCC)
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.marcarNotificacionLeida(notificacionPendiente.id)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4FC3F7),
                        contentColor   = Color(0xFF0A1A2C)
                    )
                ) { Text("OK", fontWeight = FontWeight.Bold) }
            }
        )
    }

    // The Box stacks the column and the floating button so the button can be aligned to the
    // bottom-end corner over the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A1A2C), Color(0xFF0D2540))))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {

            // ── Header ──
            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF0A1A2C))
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                Column {
                    Text("Hola, $nombreMesero", color = Color.White,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Picks singular or plural wording from the count: 1 gives "1 nota abierta",
                    // while 0 or 3 give "0 notas abiertas" and "3 notas abiertas".
                    Text(
                        "${ordenesAbiertas.size} ${if (ordenesAbiertas.size == 1) "nota abierta" else "notas abiertas"}",
                        color = Color(0xFF4FC3F7), fontSize = 13.sp
                    )
                }
                IconButton(onClick = onCerrarSesion) {
                    Icon(Icons.Default.ExitToApp, contentDescription = "Cerrar sesión",
                        tint = Color(0xFFCCCCCC))
                }
            }

            HorizontalDivider(color = Color(0xFF1A3A5C))

            // ── Lista de notas ──
            if (ordenesAbiertas.isEmpty()) {
                // Fills the remaining height so the placeholder centres in the space below the
                // header rather than at the top.
                Box(
                    modifier         = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment   = Alignment.CenterHorizontally,
                        verticalArrangement   = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(Icons.Default.TableRestaurant, contentDescription = null,
                            tint = Color(0xFF1E3A5A), modifier = Modifier.size(80.dp))
                        Text("Sin notas abiertas", color = Color(0xFF2A4A6A), fontSize = 18.sp,
                            fontWeight = FontWeight.Medium)
                        Text("Toca el botón + para\nabrir una nueva nota",
                            color = Color(0xFF1E3A5A), fontSize = 14.sp,
                            textAlign = TextAlign.Center)
                    }
                }
            } else {
                // The 88dp bottom padding lets the last card scroll clear of the floating button,
                // which sits in the bottom-end corner with 24dp padding.
                LazyColumn(
                    modifier            = Modifier.fillMaxSize(),
                    contentPadding      = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by order id keeps each card's identity when the list changes. Ids
                    // must be unique, because LazyColumn throws when two items share a key.
                    items(ordenesAbiertas, key = { it.id }) { orden ->
                        TarjetaNota(orden = orden, onClick = { onVerNota(orden.id) })
                    }
                }
            }
        }

        // ── FAB nueva nota ──
        FloatingActionButton(
            onClick        = onNuevaNota,
            modifier       = Modifier
                .align(Alignment.BottomEnd)
                .padding(24.dp),
            shape          = CircleShape,
            containerColor = Color(0xFF4FC3F7),
            contentColor   = Color(0xFF0A1A2C)
        ) {
            Icon(Icons.Default.Add, contentDescription = "Nueva nota")
        }
    }
}

/**
 * Draws one order as a clickable card: a round avatar, a title row, a row with elapsed time and
 * head count, and a trailing badge. The paraLlevar flag switches the avatar icon, the colour
 * scheme (amber for takeaway, blue for table), and how the title is written. The trailing
 * "Abierta" badge is fixed text and is not derived from the order.
 */
@Composable
fun TarjetaNota(orden: Orden, onClick: () -> Unit) {
    Card(
        onClick  = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(16.dp),
        colors   = CardDefaults.cardColors(containerColor = Color(0xFF132030))
    ) {
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // ── Avatar: mesa o icono paraLlevar ──
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        if (orden.paraLlevar) Color(0xFF3A2A00) else Color(0xFF1A3A5C),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A takeaway order shows a shopping bag; any other order shows a table.
                Icon(
                    if (orden.paraLlevar) Icons.Default.ShoppingBag
                    else Icons.Default.TableRestaurant,
                    contentDescription = null,
                    tint     = if (orden.paraLlevar) Color(0xFFFFB300) else Color(0xFF4FC3F7),
                    modifier = Modifier.size(26.dp)
                )
            }

            // weight(1f) makes this column take the width left between the fixed-size avatar and
            // the badge.
            Column(modifier = Modifier.weight(1f)) {
                // ── Fila: nombre mesa + badge LLEVAR si aplica ──
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // Only table orders get the "Mesa" prefix. A table order with mesa "5" reads
                    // "Mesa 5", while a takeaway order shows its mesa value as is.
                    Text(
                        if (orden.paraLlevar) orden.mesa else "Mesa ${orden.mesa}",
                        color      = Color.White,
                        fontSize   = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The LLEVAR tag appears only for takeaway orders, next to the title.
                    if (orden.paraLlevar) {
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFF3A2A00)
                        ) {
                            Text(
                                "LLEVAR",
                                color      = Color(0xFFFFB300),
                                fontSize   = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier   = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment     = Alignment.Top
                ) {
                    // The elapsed text is computed when the card composes. Nothing in this file
                    // recomposes on a timer, so the text only changes when the card recomposes for
                    // another reason.
                    Text(tiempoTranscurrido(orden.fechaApertura),
                        color    = if (orden.paraLlevar) Color(0xFFFFB300) else Color(0xFF4FC3F7),
                        fontSize = 12.sp)
                    // A head count of zero or less hides this part, leaving only the elapsed time.
                    if (orden.personas > 0) {
                        Text("· ${orden.personas} pers.",
                            color    = if (orden.paraLlevar) Color(0xFFFFB300) else Color(0xFF4FC3F7),
                            fontSize = 12.sp)
                    }
                }
            }

            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFF1A3A5C)) {
                Text(
                    "Abierta",
                    color      = Color(0xFF4FC3F7),
                    fontSize   = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier   = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }
    }
}

/**
 * Takes the start time in epoch milliseconds and measures it against the current clock. TimeUnit
 * conversion truncates, so minutes and hours are whole units rounded down. A start time in the
 * future gives a negative difference, which falls into the first branch.
 */
fun tiempoTranscurrido(desde: Long): String {
    val diff = System.currentTimeMillis() - desde
    val min  = TimeUnit.MILLISECONDS.toMinutes(diff)
    val h    = TimeUnit.MILLISECONDS.toHours(diff)
    return when {
        // Any difference under one whole minute, such as 30 seconds (0 min), reads as "Justo
        // ahora".
        min < 1  -> "Justo ahora"
        // For example, 45 minutes gives "Hace 45 min".
        min < 60 -> "Hace $min min"
        // From 60 minutes on, only whole hours count: 90 minutes is h = 1, giving "Hace 1 hora",
        // and 150 minutes is h = 2, giving "Hace 2 horas".
        h == 1L  -> "Hace 1 hora"
        else     -> "Hace $h horas"
    }
}
