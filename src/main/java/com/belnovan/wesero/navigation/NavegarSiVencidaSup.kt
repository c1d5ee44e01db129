package com.belnovan.wesero.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.belnovan.wesero.licencia.CapacidadesLicencia

/** Vuelve al menu, limpiando la pila hasta el, si la licencia ya vencio. */
private suspend fun navegarSiVencidaSup(
    navController: NavHostController,
    capsSup: State<CapacidadesLicencia>
) {
    // Inclusive pop also removes the old menu entry, so Back cannot reopen this screen.
    if (capsSup.value.licenciaVencida) navController.navigate("menu") { popUpTo("menu") { inclusive = true } }
}
