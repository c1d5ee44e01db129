/*
 * Shows the satisfaction-survey report and also holds the frame, empty state and export sheet that
 * the report screens share. ReportesEncuestasScreen collects the filtered surveys, averages their
 * normalized scores, and lists them inside ReporteSecundarioMarco. Its export icon opens
 * HojaExportarReporte, whose buttons set a shared exportando flag before the screen launches the
 * export on Dispatchers.IO. TarjetaEncuestaReporte and RespuestasEncuesta render a single survey,
 * with FMT_ENCUESTA formatting its time.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.viewmodels.ReportesViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reporte de encuestas de satisfacción del rango elegido, con exportación a PDF y Excel (CSV).
 */
@Composable
fun ReportesEncuestasScreen(
    onBack: () -> Unit,
    viewModel: ReportesViewModel = viewModel()
) {
    // Collected as state, so every new list recomputes promedio and redraws the header and the
    // rows.
    val encuestas by viewModel.encuestasFiltradas.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var mostrarHoja by remember { mutableStateOf(false) }
    // One flag object is shared by the sheet's buttons and the export routines. It is remembered
    // here so it outlives the sheet.
    val exportando = remember { mutableStateOf(false) }
    // average() of an empty list is NaN, so no surveys shows 0 %.
    val promedio = if (encuestas.isEmpty()) 0.0 else encuestas.map { it.puntajeNormalizado }.average()

    ReporteSecundarioMarco(
        titulo = "Encuestas de satisfacción",
        onBack = onBack,
        onExportar = { mostrarHoja = true },
        viewModel = viewModel
    ) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Example: scores 0.5, 1.0 and 0.75 average to 0.75 and show as "3 encuestas ·
            // satisfacción promedio 75 %". Because %.0f rounds, an average of 0.756 shows 76.
            item {
                Text(
                    "${encuestas.size} encuestas · satisfacción promedio ${"%.0f".format(promedio * 100)} %",
                    color = Color(0xFFCCAAAA), fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // An empty list shows one placeholder item; the header above still reads 0 encuestas
            // and 0 %.
            if (encuestas.isEmpty()) {
                item { ReporteVacio(ComposableSingletons.assignmentIcon, "Sin encuestas en este período") }
            } else {
                // Items are keyed through each survey's id. Compose requires keys to be unique
                // within a lazy list, and keys let row state follow a survey when the list
                // changes.
                items(
                    count = encuestas.size,
                    key = EncuestasKeyFunction({ it.id }, encuestas),
                    contentType = EncuestasContentTypeFunction(EncuestasReporteNoContentType, encuestas)
                ) { index ->
                    EncuestasReporteItemContent(encuestas).invoke(this, index)
                }
            }
            item(content = ComposableSingletons.encuestasSpacer)
        }
    }

    // Same flow as the other reports. Both exports run on Dispatchers.IO in this screen's scope,
    // so closing the sheet does not stop them.
    if (mostrarHoja) {
        HojaExportarReporte(
            titulo = "Exportar encuestas",
            exportando = exportando,
            onCerrar = { mostrarHoja = false },
            onPdf = { scope.launch(Dispatchers.IO) { compartirEncuestasPdf(viewModel, context, exportando) } },
            onCsv = { scope.launch(Dispatchers.IO) { exportarEncuestasCsv(viewModel, context, exportando) } }
        )
    }
}

/** Tarjeta de una encuesta en el reporte: fecha, mesa, mesero, respuestas y sugerencia. */
@Composable
internal fun TarjetaEncuestaReporte(encuesta: EncuestaSatisfaccion) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The weight gives table and waiter the leftover width and keeps the percentage
                // pinned at the right edge.
                Text("Mesa ${encuesta.mesa} · ${encuesta.meseroNombre}", color = Color.White,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // The score as a rounded whole percentage; for example, 0.25 becomes "25 %".
                Text("${"%.0f".format(encuesta.puntajeNormalizado * 100)} %", color = Color(0xFFFFD700),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // The stored epoch-millisecond timestamp, shown in the device's time zone.
            Text(FMT_ENCUESTA.format(Date(encuesta.timestamp)), color = Color(0xFF9A7070), fontSize = 11.sp)
            RespuestasEncuesta(encuesta)
        }
    }
}

/** Las cuatro respuestas (Sí / No) y la sugerencia, si la hay. */
@Composable
internal fun RespuestasEncuesta(encuesta: EncuestaSatisfaccion) {
    // The four answers are paired with fixed labels and rendered in this order. Each appears as a
    // check or a cross, green for true and red for false; for example, p2TiempoEsperaOk = false
    // shows "✗ Tiempo de espera: No".
    listOf(
        "Atención amable" to encuesta.p1AtencionAmable,
        "Tiempo de espera" to encuesta.p2TiempoEsperaOk,
        "Comida" to encuesta.p3ComidaExpectativas,
        "Recomendaría" to encuesta.p4Recomendaria,
    ).forEach { (pregunta, si) ->
        Text(
            "${if (si) "✓" else "✗"} $pregunta: ${if (si) "Sí" else "No"}",
            color = if (si) Color(0xFF81C784) else Color(0xFFE57373), fontSize = 12.sp
        )
    }
    // The suggestion appears only if it has non-whitespace text, and it is trimmed and wrapped in
    // guillemets.
    if (encuesta.sugerenciaMejora.isNotBlank()) {
        Text("«${encuesta.sugerenciaMejora.trim()}»", color = Color(0xFFCCAAAA), fontSize = 12.sp)
    }
}

/**
 * Marco común de los reportes de encuestas, platillos y asistencias: barra superior con volver y
 * exportar, filtro de fechas y el contenido.
 */
@Composable
internal fun ReporteSecundarioMarco(
    titulo: String,
    onBack: () -> Unit,
    onExportar: () -> Unit,
    viewModel: ReportesViewModel,
    contenido: @Composable () -> Unit
) {
    // Full-screen dark gradient behind the report. The content lambda is placed after the top bar,
    // divider and filter bar.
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
                IconButton(onClick = onBack, content = ComposableSingletons.backIcon)
                Text(titulo, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // The share icon only calls onExportar; each screen uses it to open its own export
                // sheet.
                IconButton(onClick = onExportar, content = ComposableSingletons.shareIcon)
            }
            HorizontalDivider(color = Color(0xFF8B1A1A))
            // The filter bar gets the same viewModel the screen reads its filtered list from, so a
            // range chosen here is set on that same instance.
            ReportesFiltrosBar(viewModel)
            contenido()
        }
    }
}

/**
 * Centered icon and message, pushed 48 dp down. The report screens use it as the single list item
 * when their data is empty.
 */
@Composable
internal fun ReporteVacio(icono: @Composable () -> Unit, texto: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        icono()
        Text(texto, color = Color(0xFF8B5A5A), fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

/** Hoja inferior con los botones Compartir PDF y Compartir Excel (CSV). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HojaExportarReporte(
    titulo: String,
    exportando: MutableState<Boolean>,
    onCerrar: () -> Unit,
    onPdf: () -> Unit,
    onCsv: () -> Unit
) {
    // Swiping the sheet away or tapping outside only calls onCerrar; it leaves exportando
    // untouched.
    ModalBottomSheet(
        onDismissRequest = onCerrar,
        containerColor = Color(0xFF2A1010),
        dragHandle = ComposableSingletons.exportarDragHandle
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(titulo, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Each button sets exportando to true before calling its callback. On the next
            // recomposition this disables both buttons and shows the progress bar. Nothing in this
            // sheet sets the flag back to false; that is left to whoever else holds the state.
            Button(
                onClick = { exportando.value = true; onPdf() },
                enabled = !exportando.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8B1A1A)),
                content = ComposableSingletons.pdfButtonContent
            )
            OutlinedButton(
                onClick = { exportando.value = true; onCsv() },
                enabled = !exportando.value,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.csvButtonContent
            )
            // The bar stays visible as long as the shared flag is true, including after the sheet
            // is reopened.
            if (exportando.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = Color(0xFFFFD700))
            }
        }
    }
}

private val FMT_ENCUESTA = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX"))
