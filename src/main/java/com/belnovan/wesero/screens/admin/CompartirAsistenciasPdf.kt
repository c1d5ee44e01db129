/*
 * Builds a PDF attendance report from the view model's branding and filtered data, shares it, then
 * clears the exporting flag on the main thread.
 */
package com.belnovan.wesero.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnovan.wesero.utils.PdfReportesExtra
import com.belnovan.wesero.viewmodels.ReportesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.compartirAsistenciasPdf(
    viewModel: ReportesViewModel,
    context: Context,
    exportando: MutableState<Boolean>,
) {
    val branding = viewModel.brandingReportes()
    // Runs in the caller's context, and only the flag reset switches to Main.
    PdfReportesExtra.compartirAsistencias(context, viewModel.getDatosAsistenciasSegunFiltro(), branding)
    launch(Dispatchers.Main) {
        exportando.value = false
    }
}
