/*
 * Passes the filtered platillos data and the report branding to
 * PdfReportesExtra.compartirPlatillos on the caller's dispatcher, then clears the exporting flag
 * from a main-thread child coroutine.
 */
package com.belnovan.wesero.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnovan.wesero.utils.PdfReportesExtra
import com.belnovan.wesero.viewmodels.ReportesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.exportarPlatillosPdf(
    viewModel: ReportesViewModel,
    context: Context,
    exportando: MutableState<Boolean>
) {
    val branding = viewModel.brandingReportes()
    // This call completes before the launch below, so the flag is cleared only after it returns;
    // if it throws, the flag stays true.
    PdfReportesExtra.compartirPlatillos(context, viewModel.getDatosPlatillosSegunFiltro(), branding)
    // El estado de la UI se actualiza en el hilo principal
    launch(Dispatchers.Main) { exportando.value = false }
}
