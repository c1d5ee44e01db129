/*
 * Shows an admin report for one waiter: the screen collects the report date filter and the
 * waiter's orders from ReportesViewModel as Compose state. It then derives the sales total, a
 * per-payment-method breakdown and groups keyed by day label. These feed a LazyColumn that shows a
 * summary card, then a header and order cards for each day. Each order card passes the same view
 * model down, so that expanding it starts collecting that order's line items through
 * detallesPorOrden. The file-level date formatters and METODO_INFO_ADMIN are shared by the
 * grouping helper and the cards.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.viewmodels.FiltroFecha
import com.belnovan.wesero.viewmodels.ReportesViewModel

import java.util.Date
import java.util.LinkedHashMap

/**
 * Reportes operativos: por mesero.
 * Muestra todas las órdenes CERRADAS del mesero seleccionado con sub-detalle de platillos.
 * Incluye desglose por método de pago.
 */
@Composable
fun DetalleReporteMeseroScreen(
    meseroId:     String,
    nombreMesero: String,
    onVolver:     () -> Unit,
    model:        ReportesViewModel = viewModel(),
) {
    val filtro  by model.filtroFecha.collectAsState()
    // ordenesCerradasPorMesero is not passed the filter, but filtro is a remember key. A filter
    // change or a new meseroId therefore fetches a fresh Flow and restarts collection, while other
    // recompositions reuse the same Flow. Until the first emission, ordenes is the initial empty
    // list.
    val ordenes by remember(filtro, meseroId) {
        model.ordenesCerradasPorMesero(meseroId)
    }.collectAsState(initial = emptyList())

    // Summing an empty list gives 0.0. In the breakdown below, a null metodoPago is counted as
    // EFECTIVO. For example, an order of 100 with no method and one of 50 marked EFECTIVO give
    // EFECTIVO = 150.
    val totalVentas = ordenes.sumOf { it.total }

    // Desglose por método de pago dentro del mesero
    val porMetodo = ordenes.groupBy { it.metodoPago ?: "EFECTIVO" }
        .mapValues { (_, lista) -> lista.sumOf { it.total } }

    // Agrupar por fecha de cierre
    val ordenesPorFecha = agruparPorFecha(ordenes)

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
    ) {
        Column(Modifier.fillMaxSize()) {

            // ── TopBar ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onVolver) {
                    Icon(Icons.Default.ArrowBack, "Volver", tint = Color.White)
                }
                Column(Modifier.weight(1f)) {
                    Text(nombreMesero, color = Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.Bold)
                    // The first $ is a literal currency sign and ${...} is the template. "%,.2f"
                    // adds grouping separators and two decimals in the default locale, so 1234.5
                    // shows as 1,234.50 in an English locale.
                    Text(
                        "${ordenes.size} órdenes · $${"%,.2f".format(totalVentas)} total",
                        color = Color(0xFFCCAAAA), fontSize = 12.sp
                    )
                    // Mostrar filtro activo salvo en TODO
                    if (filtro != FiltroFecha.TODO) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = Color(0xFF8B1A1A).copy(alpha = 0.4f),
                            modifier = Modifier.padding(top = 2.dp)
                        ) {
                            Text("Filtro: ${filtro.etiqueta}",
                                color = Color(0xFFFFD700), fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                    }
                }
            }

            HorizontalDivider(color = Color(0xFF8B1A1A))

            // This branch also runs before the first emission, because the initial value is an
            // empty list, so the empty message can show briefly while orders load.
            if (ordenes.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Este mesero aún no tiene\nventas registradas",
                        color = Color(0xFF8B5A5A), fontSize = 15.sp, textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // ── Tarjeta resumen del mesero ──
                    item {
                        // The card receives the values already computed above, so its totals
                        // always match the header line.
                        ResumenMeseroCard(ordenes.size, totalVentas, porMetodo)
                    }

                    // ── Órdenes agrupadas por fecha ──
                    ordenesPorFecha.forEach { (etiqueta, listaOrdenes) ->
                        item {
                            // The day label is a header item of its own, placed before that day's
                            // orders.
                            Text(
                                etiqueta,
                                color = Color(0xFFFFD700),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                            )
                        }
                        // Keys must be unique across the whole LazyColumn. groupBy puts each order
                        // in exactly one group, so the keys stay unique as long as order ids are
                        // unique in ordenes.
                        items(listaOrdenes, key = { it.id }) { orden ->
                            TarjetaOrdenAdmin(orden, model)
                        }
                    }

                    // Adds extra space after the last card, on top of the content padding.
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
    }
}

// ── Tarjeta resumen del mesero ────────────────────────────────────────────────

@Composable
private fun ResumenMeseroCard(
    totalOrdenes:  Int,
    totalVentas:   Double,
    porMetodo:     Map<String, Double>,
) {
    // Shows the sales total and order count side by side, with payment chips below them when there
    // is any breakdown.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(14.dp),
        colors   = CardDefaults.cardColors(containerColor = Color(0xFF3A1515)),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // Totales principales
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column {
                    Text("Total de ventas", color = Color(0xFF9A7070), fontSize = 11.sp)
                    Text("$${"%,.2f".format(totalVentas)}",
                        color = Color(0xFFFFD700), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Órdenes", color = Color(0xFF9A7070), fontSize = 11.sp)
                    Text("$totalOrdenes", color = Color(0xFF81C784),
                        fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Desglose por método de pago
            if (porMetodo.isNotEmpty()) {
                HorizontalDivider(color = Color(0xFF5A2020))

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The chips always follow this fixed order. A metodoPago string outside these
                    // three still counts toward totalVentas but gets no chip.
                    listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA").forEach { metodo ->
                        val monto = porMetodo[metodo] ?: 0.0
                        // Methods with no sales are skipped. weight(1f) shares the row equally
                        // among the chips that are shown, so one chip fills the full width.
                        if (monto > 0) {
                            // The fallback is used only when a key is missing from
                            // METODO_INFO_ADMIN. The three keys iterated here are all present.
                            val (emoji, color) = METODO_INFO_ADMIN[metodo] ?: ("•" to Color.White)
                            Surface(
                                modifier = Modifier.weight(1f),
                                shape    = RoundedCornerShape(8.dp),
                                color    = color.copy(alpha = 0.15f),
                            ) {
                                Column(
                                    Modifier.padding(10.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(emoji, fontSize = 18.sp)
                                    // "%.0f" rounds to whole units with HALF_UP, so 149.5 shows as
                                    // $150, unlike the two-decimal totals.
                                    Text("$${"%.0f".format(monto)}",
                                        color = color, fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── TarjetaOrdenAdmin: orden cerrada con sus platillos ────────────────────────

@Composable
internal fun TarjetaOrdenAdmin(orden: Orden, model: ReportesViewModel) {
    // The expanded flag uses remember, not rememberSaveable. When a card scrolls out of the
    // LazyColumn and is disposed, it reopens collapsed.
    var expandida by remember { mutableStateOf(false) }

    // A null or unrecognised metodoPago misses the map and falls back to the same emoji and green
    // that EFECTIVO uses.
    val (emoji, color) = METODO_INFO_ADMIN[orden.metodoPago]
        ?: ("💵" to Color(0xFF2E7D32))

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(12.dp),
        colors   = CardDefaults.cardColors(containerColor = Color(0xFF2A1010)),
    ) {
        Column {
            // ── Cabecera de la orden ──
            Row(
                Modifier.fillMaxWidth()
                    .clickable { expandida = !expandida }
                    .padding(14.dp),
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only the HH:mm time is shown here because the day already appears in the group
                // header above. A null fechaCierre shows a dash.
                Column(Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Mesa ${orden.mesa}",
                            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = color.copy(alpha = 0.2f)
                        ) {
                            // The method name is lowercased and then capitalised, so TRANSFERENCIA
                            // becomes Transferencia. A null method reads Efectivo, while an
                            // unknown string keeps its own text under the fallback cash emoji.
                            Text(
                                "$emoji ${orden.metodoPago?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "Efectivo"}",
                                color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                    // Hora de cierre
                    Text(
                        text = orden.fechaCierre?.let { "Cerrada: ${FMT_HORA.format(Date(it))}" } ?: "—",
                        color = Color(0xFF9A7070), fontSize = 11.sp
                    )
                }

                Column(horizontalAlignment = Alignment.End) {
                    // Unlike the screen header, this amount has no grouping separators.
                    Text("$${"%.2f".format(orden.total)}",
                        color = Color(0xFFFFD700), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The icon has a null content description, so screen readers get no label from
                    // it. It only mirrors the expanded flag.
                    Icon(
                        if (expandida) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        null, Modifier.size(18.dp), tint = Color(0xFF8B5A5A)
                    )
                }
            }

            // ── Platillos de la orden (se cargan al expandir) ──
            AnimatedVisibility(visible = expandida, enter = expandVertically(), exit = shrinkVertically()) {
                // DetalleOrdenCargado stays composed only while visible and during the exit
                // animation. Line items are therefore collected only for expanded cards, and
                // re-expanding calls detallesPorOrden again because its remember was discarded.
                DetalleOrdenCargado(orden.id, model)
            }
        }
    }
}

/**
 * Loads one order's line items on demand and lists them, followed by a subtotal computed from
 * those items.
 */
@Composable
private fun DetalleOrdenCargado(ordenId: String, model: ReportesViewModel) {
    // Cargar detalles on-the-fly
    val detalles by remember(ordenId) { model.detallesPorOrden(ordenId) }
        .collectAsState(initial = emptyList())

    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1A0808))
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp, top = 0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        HorizontalDivider(color = Color(0xFF3A1515))
        Spacer(Modifier.height(4.dp))

        // This also shows while the first emission is pending, because the initial value is an
        // empty list.
        if (detalles.isEmpty()) {
            Text("Sin detalles", color = Color(0xFF6B4040), fontSize = 12.sp)
        } else {
            detalles.forEach { det ->
                FilaDetalleAdmin(det)
            }
            // Subtotal de la orden
            HorizontalDivider(color = Color(0xFF3A1515), modifier = Modifier.padding(top = 6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Subtotal", color = Color(0xFF9A7070), fontSize = 12.sp)
                // The subtotal is summed from the line items' subtotal fields, independently of
                // orden.total, which the card header shows.
                Text("$${"%.2f".format(detalles.sumOf { it.subtotal })}",
                    color = Color(0xFFFFD700), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Each row shows the quantity badge, the dish name with its unit price, and the line subtotal
 * exactly as stored in det.subtotal, not cantidad × precioUnitario.
 */
@Composable
private fun FilaDetalleAdmin(det: DetalleOrden) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFF3A1515)
            ) {
                Text("${det.cantidad}×",
                    color = Color(0xFFFFD700), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp))
            }
            Column {
                Text(det.nombrePlatillo, color = Color(0xFFCCAAAA), fontSize = 13.sp)
                Text("$${"%.2f".format(det.precioUnitario)} c/u",
                    color = Color(0xFF6B4040), fontSize = 10.sp)
            }
        }
        Text("$${"%.2f".format(det.subtotal)}",
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

private val FMT_FECHA = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
/**
 * Both formatters are created once with the default locale and time zone at file initialisation.
 * FMT_HORA uses a 24-hour clock.
 */
private val FMT_HORA  = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())

/**
 * Maps each payment method to a pair of emoji and accent colour. Lookups need an exact uppercase
 * match, so "efectivo" falls through to the callers' fallbacks.
 */
private val METODO_INFO_ADMIN = mapOf(
    "EFECTIVO"       to ("💵" to Color(0xFF2E7D32)),
    "TRANSFERENCIA"  to ("📱" to Color(0xFF1565C0)),
    "TARJETA"        to ("💳" to Color(0xFF6A1B9A)),
)

/**
 * Agrupa órdenes por fecha legible: "Hoy", "Ayer" o "dd/MM/yyyy".
 * Usa fechaCierre como referencia de fecha de venta (fechaApertura si no hay cierre).
 */
private fun agruparPorFecha(ordenes: List<Orden>): LinkedHashMap<String, List<Orden>> {
    // Today and yesterday are computed once per call. Subtracting one day from January 1 moves the
    // Calendar to December 31 of the previous year, which esMismoDia handles because it also
    // compares YEAR.
    val hoy  = java.util.Calendar.getInstance()
    val ayer = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }

    // groupBy keeps keys in the order they first appear, so groups follow the incoming list order.
    // For example, orders from today, an older day, then today again give "Hoy" with two orders
    // first, then the older date. LinkedHashMap preserves that order for the LazyColumn.
    return ordenes
        .groupBy { orden ->
            val ref = orden.fechaCierre ?: orden.fechaApertura
            // Orders without fechaCierre are placed by fechaApertura. The card itself still shows
            // a dash for the missing closing time.
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = ref }
            when {
                esMismoDia(cal, hoy)  -> "Hoy"
                esMismoDia(cal, ayer) -> "Ayer"
                else                  -> FMT_FECHA.format(Date(ref))
            }
        }
        .mapValues { (_, lista) -> lista.toList() }
        .let { LinkedHashMap(it) }
}

/**
 * Compares calendar days in each Calendar's own time zone, which is the default zone for every
 * instance built in this file.
 */
private fun esMismoDia(a: java.util.Calendar, b: java.util.Calendar): Boolean =
    a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
    a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)
