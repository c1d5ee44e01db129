/*
 * Gathers the attendance CSV lines, the filter's range text and the business name from the view
 * model, then shares them on the main thread and clears the exporting flag.
 */
package com.belnovan.wesero.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnovan.wesero.utils.CsvExportUtil
import com.belnovan.wesero.viewmodels.ReportesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.compartirAsistenciasCsv(
    viewModel: ReportesViewModel,
    context: Context,
    exportando: MutableState<Boolean>,
) {
    val lineas = viewModel.construirLineasCsvAsistencias()
    val rangoTexto = viewModel.getDatosAsistenciasSegunFiltro().rangoTexto
    // A null name falls back to the fixed label used in the share title.
    val negocio = viewModel.nombreRestauranteParaReportes() ?: "Restaurante"
    // Starts a new coroutine in the receiver scope without waiting for it, so this function
    // returns before sharing runs.
    launch(Dispatchers.Main) {
        CsvExportUtil.compartir(
            context,
            "reporte_asistencias",
            lineas,
            "$negocio — Asistencias ($rangoTexto)",
            "Compartir Excel (CSV)",
        )
        exportando.value = false
    }
}
