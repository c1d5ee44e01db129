package com.belnovan.wesero.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.belnovan.wesero.licencia.CapacidadesLicencia

/** Vuelve al menu, limpiando la pila hasta el, si la licencia ya vencio. */
private suspend fun navegarSiVencidaAdmvoPan(
    navController: NavHostController,
    capsAdmvoPan: State<CapacidadesLicencia>
) {
    // Reads capsAdmvoPan once per call, so a later expiry needs another call to redirect.
    if (capsAdmvoPan.value.licenciaVencida) navController.navigate("menu") { popUpTo("menu") { inclusive = true } }
}
