/*
 * Shows one waiter's survey history. The surveys come from a flow in ReportesViewModel, which is
 * collected into remembered state. From that list the screen works out the count and the average
 * normalised score for the header. It then shows either an empty-state message or a lazy list,
 * each item of which draws one survey. TarjetaEncuestaHistorial draws that card: the table, the
 * survey's percentage, the time formatted with FMT_HISTORIAL, and the answers from
 * RespuestasEncuesta.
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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

/**
 * Encuestas de calidad de un mesero (desde Gestionar personal y desde el monitoreo del supervisor),
 * de la más reciente a la más antigua.
 */
@Composable
fun EncuestasCalidadMeseroScreen(
    meseroId: String,
    nombreMesero: String,
    onVolver: () -> Unit,
    model: ReportesViewModel = viewModel(),
) {
    // The state is remembered per meseroId, so switching to another waiter starts from an empty
    // list instead of showing the previous waiter's surveys.
    val encuestas = remember(meseroId) { mutableStateOf(emptyList<EncuestaSatisfaccion>()) }
    // Because the effect has the same key, it cancels the previous collection and starts a new one
    // when meseroId changes; it also stops when the screen leaves composition.
    LaunchedEffect(meseroId) {
        model.encuestasPorMesero(meseroId).collect(EncuestasCollector(encuestas))
    }
    val lista = encuestas.value
    // average() of an empty list is NaN, so no surveys shows 0 %.
    val promedio = if (lista.isEmpty()) 0.0 else lista.map { it.puntajeNormalizado }.average()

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
                IconButton(onClick = onVolver, content = ComposableSingletonsEncuestasCalidadMeseroScreen.volverIcon)
                Column(Modifier.weight(1f)) {
                    Text("Encuestas de calidad", color = Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.Bold)
                    // The average is multiplied by 100 and rounded with no decimals. For example,
                    // two surveys scoring 0.5 and 1.0 average 0.75, so the header reads "<name> ·
                    // 2 encuestas · 75 %".
                    Text(
                        "$nombreMesero · ${lista.size} encuestas · ${"%.0f".format(promedio * 100)} %",
                        color = Color(0xFFCCAAAA), fontSize = 12.sp
                    )
                }
            }

            HorizontalDivider(color = Color(0xFF8B1A1A))

            if (lista.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Este mesero aún no tiene\nencuestas registradas",
                        color = Color(0xFF8B5A5A), fontSize = 15.sp, textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each item is keyed by its survey id, so the ids must be unique within lista;
                    // the lazy list rejects a duplicate key.
                    items(
                        count = lista.size,
                        key = EncuestasItemKey({ it.id }, lista),
                        contentType = EncuestasItemContentType(EncuestasCalidadNoContentType, lista)
                    ) { index ->
                        EncuestasItemContent(lista).invoke(this, index)
                    }
                    // A trailing spacer item comes after the last card.
                    item(content = ComposableSingletonsEncuestasCalidadMeseroScreen.itemSpacer)
                }
            }
        }
    }
}

/** Tarjeta de una encuesta en el historial del mesero. */
@Composable
fun TarjetaEncuestaHistorial(encuesta: EncuestaSatisfaccion) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Mesa ${encuesta.mesa}", color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold)
                // A puntajeNormalizado of 0.75 shows as "75 %"; the value is used exactly as
                // stored.
                Text("${"%.0f".format(encuesta.puntajeNormalizado * 100)} %", color = Color(0xFFFFD700),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // Date(Long) reads timestamp as milliseconds since the epoch, and it is formatted in
            // the device's default time zone.
            Text(FMT_HISTORIAL.format(Date(encuesta.timestamp)), color = Color(0xFF9A7070), fontSize = 11.sp)
            RespuestasEncuesta(encuesta)
        }
    }
}

/**
 * The pattern gives day/month/year with a 24-hour time. The single formatter object is shared by
 * every card.
 */
private val FMT_HISTORIAL = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX"))
