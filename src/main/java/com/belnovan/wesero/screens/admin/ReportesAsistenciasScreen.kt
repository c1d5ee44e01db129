/*
 * Shows the staff attendance report: a lazy list of the view model's filtered attendance records,
 * placed inside the shared report frame that holds the date filter and the export icon. The export
 * icon only opens a bottom sheet. The sheet's PDF and CSV buttons launch the export on
 * Dispatchers.IO in a coroutine owned by this screen. TarjetaAsistenciaReporte draws one record as
 * a card, and FMT_ASISTENCIA formats its timestamp.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.viewmodels.ReportesViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reporte de asistencias: registros del personal en el rango elegido, con exportación a PDF y
 * Excel (CSV).
 */
@Composable
fun ReportesAsistenciasScreen(
    onBack: () -> Unit,
    viewModel: ReportesViewModel = viewModel()
) {
    // Collected as state, so each new emission of the filtered list recomposes both the count row
    // and the list.
    val registros by viewModel.registrosAsistenciaFiltrados.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only controls whether the export sheet is composed; closing the sheet resets it to false.
    var mostrarHoja by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate so that the sheet and the export
    // functions receive the same object and can read and write it. It is remembered at screen
    // level, so it survives the sheet being closed and reopened.
    val exportando = remember { mutableStateOf(false) }

    // The frame receives the same viewModel instance, so its filter bar sets the range on the
    // object whose filtered records are collected above.
    ReporteSecundarioMarco(
        titulo = "Asistencias",
        onBack = onBack,
        onExportar = { mostrarHoja = true },
        viewModel = viewModel
    ) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text("${registros.size} registros", color = Color(0xFFCCAAAA), fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            // With no records, a single empty-state item replaces the rows, while the count row
            // above still shows "0 registros".
            if (registros.isEmpty()) {
                item { ReporteVacio(ComposableSingletons.eventAvailableIcon, "Sin registros en el período") }
            } else {
                // One lazy item per record and no key, so Compose identifies items by their
                // position in the list.
                items(
                    count = registros.size,
                    contentType = AsistenciasItemContentType(AsistenciasNoContentType, registros)
                ) { index ->
                    with(AsistenciasItemContent(registros)) { Content(index) }
                }
            }
            item(content = ComposableSingletons.asistenciasSpacer)
        }
    }

    // The sheet exists only while mostrarHoja is true. Dismissing it does not cancel a running
    // export, because the coroutine belongs to this screen's scope, which is cancelled only when
    // the screen leaves composition.
    if (mostrarHoja) {
        HojaExportarReporte(
            titulo = "Exportar asistencias",
            exportando = exportando,
            onCerrar = { mostrarHoja = false },
            onPdf = { scope.launch(Dispatchers.IO) { compartirAsistenciasPdf(viewModel, context, exportando) } },
            onCsv = { scope.launch(Dispatchers.IO) { compartirAsistenciasCsv(viewModel, context, exportando) } }
        )
    }
}

/** Tarjeta de un registro: persona, tipo, fecha y hora, y quién lo registró. */
@Composable
internal fun TarjetaAsistenciaReporte(registro: RegistroAsistencia) {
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
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank name falls back to the raw personalId, so the card title is never empty.
                Text(registro.personalNombre.ifBlank { registro.personalId }, color = Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(registro.tipo.etiqueta(), color = Color(0xFFFFD700), fontSize = 12.sp)
                Text(FMT_ASISTENCIA.format(Date(registro.marcaEnMillis)), color = Color(0xFF9A7070),
                    fontSize = 11.sp)
                // Role and name are joined with a space and then trimmed. If one part is missing,
                // no stray space is left; if both are empty, the "Registró" line is hidden.
                val registradoPor = "${registro.registradoPorRol} ${registro.registradoPorNombre}".trim()
                if (registradoPor.isNotEmpty()) {
                    Text("Registró: $registradoPor", color = Color(0xFF9A7070), fontSize = 11.sp)
                }
            }
            // Records closed automatically get an extra badge at the right end of the row.
            if (registro.esCierreAutomatico) {
                Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFFFB74D).copy(alpha = 0.15f),
                    content = ComposableSingletons.cierreText)
            }
        }
    }
}

/**
 * Day/month/year with a 24-hour clock in Mexican Spanish; the instant is rendered in the device's
 * default time zone.
 */
private val FMT_ASISTENCIA = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX"))
