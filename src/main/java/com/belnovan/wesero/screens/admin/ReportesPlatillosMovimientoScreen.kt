/*
 * Shows a dish-movement report: one card per dish with units and amount for the period, its
 * figures for the earlier period, and the percentage change in units. Rows and the earlier-period
 * label come from flows on ReportesViewModel, so the list redraws on each emission. The top bar's
 * export action opens a sheet whose PDF and CSV actions run on an IO coroutine. Those actions
 * share a single "exporting" flag with the sheet.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.viewmodels.PlatilloMovimientoFila
import com.belnovan.wesero.viewmodels.ReportesViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Desplazamiento de platillos: unidades y monto del periodo contra el periodo anterior de la misma
 * duración, con exportación a PDF y Excel (CSV).
 */
@Composable
fun ReportesPlatillosMovimientoScreen(
    onBack: () -> Unit,
    viewModel: ReportesViewModel = viewModel()
) {
    // Row order is kept exactly as emitted, and the "#n" rank on each card is only its position in
    // this list.
    val filas by viewModel.platillosMovimientoComparado.collectAsState()
    // A blank label switches the header to the no-comparison text; any other value is printed
    // after "Comparado con:".
    val periodoAnterior by viewModel.textoPeriodoAnteriorPlatillos.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var mostrarHoja by remember { mutableStateOf(false) }
    // Kept as the state object rather than a delegated value, so the sheet and both export
    // functions receive the same flag instance.
    val exportando = remember { mutableStateOf(false) }

    ReporteSecundarioMarco(
        titulo = "Desplazamiento de platillos",
        onBack = onBack,
        onExportar = { mostrarHoja = true },
        viewModel = viewModel
    ) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The header is the first lazy item, so it scrolls away with the cards instead of
            // staying pinned.
            item {
                Text(
                    if (periodoAnterior.isBlank()) "Sin comparación (historial completo)"
                    else "Comparado con: $periodoAnterior",
                    color = Color(0xFFCCAAAA), fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
            if (filas.isEmpty()) {
                item { ReporteVacio(ComposableSingletons.fastfoodIcon, "Sin ventas registradas en el período") }
            } else {
                // Keys must be unique, because LazyColumn throws on duplicate keys, so each
                // platilloId may appear only once in the list.
                itemsIndexed(filas, key = { _, f -> f.platilloId }) { i, fila ->
                    TarjetaPlatilloMovimiento(i, fila)
                }
            }
            item(content = ComposableSingletons.platillosSpacer)
        }
    }

    // The sheet stays on screen until onCerrar clears the flag; each export is launched in the
    // screen's scope on Dispatchers.IO.
    if (mostrarHoja) {
        HojaExportarReporte(
            titulo = "Exportar desplazamiento de platillos",
            exportando = exportando,
            onCerrar = { mostrarHoja = false },
            onPdf = { scope.launch(Dispatchers.IO) { exportarPlatillosPdf(viewModel, context, exportando) } },
            onCsv = { scope.launch(Dispatchers.IO) { exportarPlatillosCsv(viewModel, context, exportando) } }
        )
    }
}

@Composable
private fun TarjetaPlatilloMovimiento(posicion: Int, fila: PlatilloMovimientoFila) {
    // A null variation (nothing sold before) shows a dash; otherwise green when it rose.
    val variacion = fila.variacionUnidadesPct
    // Null is tested first, so the comparisons below only ever see a real number; a change of
    // exactly 0 counts as a rise and shows green.
    val colorVar = when {
        variacion == null -> Color(0xFF9A7070)
        variacion >= 0 -> Color(0xFF81C784)
        else -> Color(0xFFE57373)
    }
    Card(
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
            Text("#${posicion + 1}", color = Color(0xFFFFD700), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Column(Modifier.weight(1f)) {
                Text(fila.nombre, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The %,.2f pattern takes its grouping and decimal marks from the device locale,
                // so 1234.5 reads "1,234.50" under an English locale. In "$${", the first $ is a
                // literal dollar sign.
                Text(
                    "${fila.cantidadPeriodo} und · $${"%,.2f".format(fila.montoPeriodo)}",
                    color = Color(0xFFCCAAAA), fontSize = 12.sp
                )
                Text(
                    "Anterior: ${fila.cantidadPeriodoAnterior} und · $${"%,.2f".format(fila.montoPeriodoAnterior)}",
                    color = Color(0xFF9A7070), fontSize = 11.sp
                )
            }
            // The change is rounded to whole percent and gets a "+" only when it is not negative,
            // so 12.4 shows "+12 %" and -3.6 shows "-4 %".
            Text(
                variacion?.let { "${if (it >= 0) "+" else ""}${"%.0f".format(it)} %" } ?: "—",
                color = colorVar, fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}
