/*
 * Draws the date-filter chips shared by the reports and runs a two-dialog flow for a custom range.
 * The selected chip and the range label come from the view model's flows. Tapping a chip calls
 * setFiltro, and the custom chip also opens a "Desde" date picker. Confirming a day stores it in
 * desdeUtc, which opens the "Hasta" picker. Confirming that picker converts both days with
 * diaLocal and passes them to setRangoPersonalizado.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.viewmodels.FiltroFecha
import com.belnovan.wesero.viewmodels.ReportesViewModel
import java.util.Calendar
import java.util.TimeZone

/**
 * Filtro de fechas común a los reportes. «Período…» pide la fecha inicial y luego la final.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportesFiltrosBar(viewModel: ReportesViewModel) {
    // Drives which chip looks selected; the label below comes from a separate flow of the same
    // view model.
    val filtro by viewModel.filtroFecha.collectAsState()
    val etiqueta by viewModel.etiquetaRangoFiltro.collectAsState()
    // pidiendoDesde opens the first dialog. A non-null desdeUtc both holds the chosen start day
    // and opens the second dialog.
    var pidiendoDesde by remember { mutableStateOf(false) }
    var desdeUtc by remember { mutableStateOf<Long?>(null) }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per FiltroFecha entry, in declaration order, in a row that scrolls
            // sideways. Picking PERSONALIZADO sets that filter before asking for dates, so
            // cancelling either dialog leaves it selected without ever calling
            // setRangoPersonalizado.
            FiltroFecha.entries.forEach { f ->
                FilterChip(
                    selected = filtro == f,
                    onClick = {
                        viewModel.setFiltro(f)
                        if (f == FiltroFecha.PERSONALIZADO) pidiendoDesde = true
                    },
                    label = { Text(f.etiqueta) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color(0xFF2A1010),
                        labelColor = Color(0xFFCCAAAA),
                        selectedContainerColor = Color(0xFF8B1A1A),
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
        // Text describing the active range, exactly as the view model supplies it.
        Text(etiqueta, color = Color(0xFFFFD700), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    // The picker state is remembered inside this branch, so each time the dialog opens it starts
    // with no date selected.
    if (pidiendoDesde) {
        val estado = rememberDatePickerState()
        // Confirming with no date picked stores null in desdeUtc, so the second dialog does not
        // open. Cancel just closes the dialog.
        DatePickerDialog(
            onDismissRequest = { pidiendoDesde = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pidiendoDesde = false
                        desdeUtc = estado.selectedDateMillis
                    },
                    content = ComposableSingletonsReportesFiltrosBar.desdeListoText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pidiendoDesde = false },
                    content = ComposableSingletonsReportesFiltrosBar.desdeCancelarText
                )
            }
        ) {
            DatePicker(state = estado, title = { Text("Desde", Modifier.padding(start = 24.dp, top = 16.dp)) })
        }
    }

    // Copied to a local val so it can be smart-cast, and so the confirm handler still has the
    // start day after it sets desdeUtc to null.
    val desde = desdeUtc
    if (desde != null) {
        val estado = rememberDatePickerState()
        // Confirm closes the dialog first. A range is set only if an end day was picked: it runs
        // from 00:00:00.000 of the local start day to 23:59:59.999 of the local end day.
        DatePickerDialog(
            onDismissRequest = { desdeUtc = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        desdeUtc = null
                        estado.selectedDateMillis?.let { hasta ->
                            viewModel.setRangoPersonalizado(diaLocal(desde, false), diaLocal(hasta, true))
                        }
                    },
                    content = ComposableSingletonsReportesFiltrosBar.hastaListoText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { desdeUtc = null },
                    content = ComposableSingletonsReportesFiltrosBar.hastaCancelarText
                )
            }
        ) {
            DatePicker(state = estado, title = { Text("Hasta", Modifier.padding(start = 24.dp, top = 16.dp)) })
        }
    }
}

/**
 * El selector entrega la medianoche UTC del día elegido; se pasa al inicio (o al último
 * milisegundo) de ese mismo día en la zona local.
 */
private fun diaLocal(utcMs: Long, finDelDia: Boolean): Long {
    // Example: the picker returns a day's 00:00 UTC. In a UTC−6 zone that instant is 18:00 of the
    // previous day, so year, month and day are read from a UTC calendar instead.
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMs }
    // The default-zone calendar is cleared first, so the rebuilt date starts at 00:00:00.000 local
    // time. Calendar months are 0-based in both calendars, so the value copies across unchanged.
    return Calendar.getInstance().apply {
        clear()
        set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
        // For the end of a range, the time moves to the day's last millisecond so the whole final
        // day is included.
        if (finDelDia) {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
    }.timeInMillis
}
