package com.belnovan.wesero.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.belnovan.wesero.licencia.CapacidadesLicencia

/** Panel Mesero: vuelve al menu, limpiando la pila hasta el, si la licencia ya vencio. */
internal suspend fun navegarSiVencidaMesPanel(
    navController: NavHostController,
    capsMesPanel: State<CapacidadesLicencia>
) {
    // While the licence is still valid, nothing happens and the back stack stays as it is.
    if (capsMesPanel.value.licenciaVencida) navController.navigate("menu") { popUpTo("menu") { inclusive = true } }
}
