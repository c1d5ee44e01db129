/*
 * Shows the reports menu: a top bar with back navigation above a scrollable column of option
 * cards, one card per available report. Four boolean flags decide which cards are composed, and
 * each card calls its matching callback. The screen keeps no state and does no navigation itself;
 * everything happens through the lambdas it receives. OpcionReporte draws one card with a tinted
 * icon, a title and a short description.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Menú de reportes: cada reporte aparece solo si el plan de la licencia lo incluye.
 */
@Composable
fun ReportesHubScreen(
    reporteVentasHabilitado: Boolean,
    reporteEncuestasHabilitado: Boolean,
    reportePlatillosMovimientoHabilitado: Boolean,
    reporteAsistenciasHabilitado: Boolean,
    onVentas: () -> Unit,
    onEncuestas: () -> Unit,
    onMovimiento: () -> Unit,
    onAsistencias: () -> Unit,
    onBack: () -> Unit
) {
    // The same dark vertical gradient as the report frame, so the menu and the reports it opens
    // look alike.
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
                // Back is the only control in the top bar; unlike the report frame, there is no
                // export icon here.
                IconButton(onClick = onBack, content = ComposableSingletonsReportesHubScreen.volverIcon)
                Column(Modifier.weight(1f)) {
                    Text("Reportes", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("PDF y Excel (CSV)", color = Color(0xFFCCAAAA), fontSize = 12.sp)
                }
            }

            // The divider uses the same red as the report frame, separating the header from the
            // options.
            HorizontalDivider(color = Color(0xFF8B1A1A))

            // The options scroll vertically so every card stays reachable on small screens. If
            // every flag is false, the column stays empty and no message is shown.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Cards appear in a fixed order: sales, surveys, dish movement, attendance. Each
                // appears only when its flag is true. A flag only decides whether its card is
                // composed; it does not guard the callback itself.
                if (reporteVentasHabilitado) {
                    OpcionReporte(
                        Icons.Filled.BarChart, "Reporte de ventas",
                        "Totales, platillos más vendidos y rendimiento por mesero",
                        Color(0xFF81C784), onVentas
                    )
                }
                if (reporteEncuestasHabilitado) {
                    OpcionReporte(
                        Icons.AutoMirrored.Filled.Assignment, "Encuestas de satisfacción",
                        "Respuestas y sugerencias de los clientes",
                        Color(0xFFFFD700), onEncuestas
                    )
                }
                // Orange tint, matching the description's comparison with the previous period.
                if (reportePlatillosMovimientoHabilitado) {
                    OpcionReporte(
                        Icons.Filled.Fastfood, "Desplazamiento de platillos",
                        "Platillos vendidos contra el periodo anterior",
                        Color(0xFFFF9800), onMovimiento
                    )
                }
                if (reporteAsistenciasHabilitado) {
                    OpcionReporte(
                        Icons.Filled.EventAvailable, "Asistencias",
                        "Entradas, descansos y salidas del personal",
                        Color(0xFF4FC3F7), onAsistencias
                    )
                }
            }
        }
    }
}

/**
 * One menu entry as a clickable card.
 */
@Composable
private fun OpcionReporte(
    icon: ImageVector,
    titulo: String,
    descripcion: String,
    color: Color,
    onClick: () -> Unit
) {
    // Card's onClick overload makes the whole card the tap target, with Material's click feedback
    // and semantics.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // No content description, since the title beside it already names the option. The
            // color parameter only tints this icon.
            Icon(icon, contentDescription = null, modifier = Modifier.size(36.dp), tint = color)
            // Title above description with no weight, so long descriptions wrap inside the card's
            // remaining width.
            Column {
                Text(titulo, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(descripcion, color = Color(0xFFCCAAAA), fontSize = 13.sp)
            }
        }
    }
}
