package com.belnovan.wesero.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.belnovan.wesero.licencia.CapacidadesLicencia

/** Vuelve al menu, limpiando la pila hasta el, si la licencia ya vencio. */
private suspend fun navegarSiVencidaCocPan(
    navController: NavHostController,
    capsCocPan: State<CapacidadesLicencia>
) {
    // If menu is not on the back stack, nothing is popped before navigating.
    if (capsCocPan.value.licenciaVencida) navController.navigate("menu") { popUpTo("menu") { inclusive = true } }
}
