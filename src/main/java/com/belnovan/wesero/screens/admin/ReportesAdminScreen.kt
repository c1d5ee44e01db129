/*
 * Shows a sales report built from three flows of ReportesViewModel: the overall summary, the
 * best-selling dishes and the statistics per waiter. They appear in a single LazyColumn below a
 * filter bar that works on the same view model. The share icon opens a bottom sheet whose PDF and
 * CSV exports run on Dispatchers.IO. Both exports share one generando flag, which disables the
 * buttons and shows progress. Amounts are printed as "$" with "%,.2f", and per-method totals
 * follow the order and colors of METODOS_REPORTE.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.viewmodels.EstadisticasMesero
import com.belnovan.wesero.viewmodels.ReportesViewModel
import com.belnovan.wesero.viewmodels.ResumenGeneral
import com.belnovan.wesero.viewmodels.TopPlatillo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reporte de ventas: filtro de fechas, resumen, platillos más vendidos y rendimiento por mesero.
 * Tocar un mesero abre su detalle; la hoja de compartir exporta a PDF o Excel (CSV).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportesAdminScreen(
    onMeseroClick: (String, String) -> Unit,
    onBack: () -> Unit,
    viewModel: ReportesViewModel = viewModel()
) {
    val resumen by viewModel.resumenGeneral.collectAsState()
    val topPlatillos by viewModel.topPlatillos.collectAsState()
    val estadisticas by viewModel.estadisticasPorMesero.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // mostrarHoja decides whether the export sheet is composed. generando is kept as a
    // MutableState object, not a delegated property, so it can be handed to the export functions
    // along with a lambda that closes the sheet.
    var mostrarHoja by remember { mutableStateOf(false) }
    val generando = remember { mutableStateOf(false) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, content = ComposableSingletons.arrowBackIcon)
                Column(Modifier.weight(1f)) {
                    Text("Reporte de ventas", color = Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.Bold)
                    Text("Resumen, platillos y meseros", color = Color(0xFFCCAAAA), fontSize = 12.sp)
                }
                IconButton(onClick = { mostrarHoja = true }, content = ComposableSingletons.shareIcon)
            }

            HorizontalDivider(color = Color(0xFF8B1A1A))

            ReportesFiltrosBar(viewModel)

            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The summary card is always the first item, even when there are no sales.
                item { ResumenVentasCard(resumen) }

                item(content = ComposableSingletons.topProductsHeader)
                if (topPlatillos.isEmpty()) {
                    item(content = ComposableSingletons.noSalesText)
                } else {
                    // Both lists share this LazyColumn, and keys there must be unique. The
                    // "platillo_" and "mesero_" prefixes keep a dish id and a waiter id with the
                    // same value from clashing. The index i is passed on to show the ranking.
                    itemsIndexed(topPlatillos, key = { _, p -> "platillo_" + p.platilloId }) { i, p ->
                        FilaTopPlatillo(i, p)
                    }
                }

                item(content = ComposableSingletons.waiterHeader)
                // Items are keyed by waiter id through an index lookup, and each row receives the
                // whole list plus its index instead of a single element.
                items(
                    count = estadisticas.size,
                    key = { index -> "mesero_" + estadisticas[index].mesero.id }
                ) { index ->
                    ReportesMeseroItem(estadisticas, index, onMeseroClick)
                }

                item(content = ComposableSingletons.spacer)
            }
        }
    }

    // The sheet exists only while mostrarHoja is true. Dismissing it by dragging or tapping
    // outside sets mostrarHoja back to false.
    if (mostrarHoja) {
        ModalBottomSheet(
            onDismissRequest = { mostrarHoja = false },
            containerColor = Color(0xFF2A1010),
            dragHandle = ComposableSingletons.ventasDragHandle
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Exportar reporte de ventas", color = Color.White, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold)
                // generando is set on the main thread before the coroutine starts, so both export
                // buttons are disabled on the next frame and a second export cannot start while
                // one is running. The work runs on Dispatchers.IO inside rememberCoroutineScope,
                // so it is cancelled if this screen leaves composition.
                Button(
                    onClick = {
                        generando.value = true
                        scope.launch(Dispatchers.IO) {
                            exportarVentasPdf(viewModel, context, { mostrarHoja = false }, generando)
                        }
                    },
                    enabled = !generando.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8B1A1A)),
                    content = ComposableSingletons.shareButtonText
                )
                // Same flow as the PDF button, but it calls the CSV export.
                OutlinedButton(
                    onClick = {
                        generando.value = true
                        scope.launch(Dispatchers.IO) {
                            exportarVentasCsv(viewModel, context, { mostrarHoja = false }, generando)
                        }
                    },
                    enabled = !generando.value,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.shareCsvText
                )
                // The progress bar stays visible for as long as generando is true.
                if (generando.value) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = Color(0xFFFFD700))
                }
            }
        }
    }
}

/**
 * Shows total sales and order count, then one equal-width tile per payment method. A method
 * missing from porMetodo shows 0.00. In an English-style locale, 12345.5 prints as "$12,345.50".
 * Grouping and decimal separators follow the device's default locale.
 */
@Composable
private fun ResumenVentasCard(resumen: ResumenGeneral) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515)),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column {
                    Text("Total vendido", color = Color(0xFF9A7070), fontSize = 11.sp)
                    Text("$${"%,.2f".format(resumen.totalVentas)}",
                        color = Color(0xFFFFD700), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Órdenes", color = Color(0xFF9A7070), fontSize = 11.sp)
                    Text("${resumen.totalOrdenes}", color = Color(0xFF81C784),
                        fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
            HorizontalDivider(color = Color(0xFF5A2020))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each Triple is destructured into the key looked up in porMetodo, the visible
                // label and the tile color, which is drawn at 15% opacity as the background.
                METODOS_REPORTE.forEach { (metodo, etiqueta, color) ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        color = color.copy(alpha = 0.15f),
                    ) {
                        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(etiqueta, color = Color(0xFFCCAAAA), fontSize = 11.sp)
                            Text("$${"%,.2f".format(resumen.porMetodo[metodo] ?: 0.0)}",
                                color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * posicion is zero-based, so the first dish shows "#1". The row shows the units sold, the number
 * of orders the dish appeared in and the amount it brought in.
 */
@Composable
private fun FilaTopPlatillo(posicion: Int, platillo: TopPlatillo) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF2A1010), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("#${posicion + 1}", color = Color(0xFFFFD700), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(platillo.nombre, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("${platillo.cantidadTotal} und · ${platillo.vecesOrdenado} órdenes",
                color = Color(0xFF9A7070), fontSize = 11.sp)
        }
        Text("$${"%,.2f".format(platillo.montoTotal)}", color = Color(0xFFFFD700),
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Tarjeta de un mesero en el reporte; al tocarla se abre su detalle. */
@Composable
internal fun TarjetaMeseroReporte(item: EstadisticasMesero, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(Modifier.weight(1f)) {
                Text(item.mesero.nombre, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("${item.ordenesCerradas} órdenes", color = Color(0xFF9A7070), fontSize = 12.sp)
                // All three methods are always listed in METODOS_REPORTE order, and a missing key
                // counts as 0.00, for example "Efectivo $120.00 · Transferencia $0.00 · Tarjeta
                // $35.50".
                Text(
                    METODOS_REPORTE.joinToString(" · ") { (metodo, etiqueta, _) ->
                        "$etiqueta $${"%,.2f".format(item.porMetodo[metodo] ?: 0.0)}"
                    },
                    color = Color(0xFFCCAAAA), fontSize = 11.sp
                )
            }
            Text("$${"%,.2f".format(item.totalVentas)}", color = Color(0xFFFFD700),
                fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                Modifier.size(20.dp), tint = Color(0xFF8B5A5A))
        }
    }
}

/** Métodos de pago guardados en las órdenes, con su etiqueta y color. */
private val METODOS_REPORTE = listOf(
    Triple("EFECTIVO", "Efectivo", Color(0xFF81C784)),
    Triple("TRANSFERENCIA", "Transferencia", Color(0xFF64B5F6)),
    Triple("TARJETA", "Tarjeta", Color(0xFFCE93D8)),
)
