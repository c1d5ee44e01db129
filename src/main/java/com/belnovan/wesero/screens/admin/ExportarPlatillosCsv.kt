/*
 * Gathers the platillos CSV rows, filter range text and restaurant name on the caller's
 * dispatcher. It then launches a main-thread child that shares the file and resets the exporting
 * flag, and returns without awaiting that child.
 */
package com.belnovan.wesero.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnovan.wesero.utils.CsvExportUtil
import com.belnovan.wesero.viewmodels.ReportesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.exportarPlatillosCsv(
    viewModel: ReportesViewModel,
    context: Context,
    exportando: MutableState<Boolean>
) {
    val lineas = viewModel.construirLineasCsvPlatillos()
    val rango = viewModel.getDatosPlatillosSegunFiltro().rangoTexto
    // Without a restaurant name, the title starts with "Restaurante".
    val nombreRestaurante = viewModel.nombreRestauranteParaReportes() ?: "Restaurante"
    // Compartir y actualizar el estado desde el hilo principal
    launch(Dispatchers.Main) {
        CsvExportUtil.compartir(
            context,
            "reporte_platillos",
            lineas,
            "$nombreRestaurante — Platillos ($rango)",
            "Compartir Excel (CSV)"
        )
        // Not reached when compartir throws, so the flag would stay true.
        exportando.value = false
    }
}
