/*
 * Gathers the sales CSV rows, the filtered range text and the business name from the view model,
 * then on the main thread shares the CSV, clears the loading flag and closes the sheet.
 */
package com.belnovan.wesero.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnovan.wesero.utils.CsvExportUtil
import com.belnovan.wesero.viewmodels.ReportesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.exportarVentasCsv(
    viewModel: ReportesViewModel,
    context: Context,
    onCerrar: () -> Unit,
    generando: MutableState<Boolean>
) {
    val lineas = viewModel.construirLineasCsvVentas()
    val rango = viewModel.getDatosVentasSegunFiltroUI().rangoTexto
    // Falls back to "Restaurante" when no name is available.
    val negocio = viewModel.nombreRestauranteParaReportes() ?: "Restaurante"
    launch(Dispatchers.Main) {
        CsvExportUtil.compartir(
            context,
            "reporte_ventas",
            lineas,
            "$negocio — Ventas ($rango)",
            "Compartir Excel (CSV)"
        )
        generando.value = false
        onCerrar()
    }
}
