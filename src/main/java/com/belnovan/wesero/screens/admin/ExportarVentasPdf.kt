package com.belnovan.wesero.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnovan.wesero.utils.PdfReporteUtil
import com.belnovan.wesero.viewmodels.ReportesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The PDF is built on this scope's thread; the main-thread reset below is only scheduled once it
 * returns.
 */
internal suspend fun CoroutineScope.exportarVentasPdf(
    viewModel: ReportesViewModel,
    context: Context,
    onCerrar: () -> Unit,
    generando: MutableState<Boolean>
) {
    val branding = viewModel.brandingReportes()
    val datos = viewModel.getDatosVentasSegunFiltroUI()
    PdfReporteUtil.generarYCompartir(context, datos, branding)
    // El cierre de la hoja y el estado de carga se actualizan en el hilo principal
    launch(Dispatchers.Main) {
        generando.value = false
        onCerrar()
    }
}
