package com.belnovan.wesero.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.belnovan.wesero.screens.mesero.AbrirOrdenScreen
import com.belnovan.wesero.screens.mesero.PanelMeseroScreen
import com.belnovan.wesero.screens.mesero.ScannerQrScreen
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

@Composable
private fun BotonLimpiarCodigo(codigoState: MutableState<String>) {
    TextButton(
        onClick = { limpiarCodigo(codigoState, null) }
    ) {
        Text("App")
    }
}

@Composable
private fun ScannerQrRuta(
    meseroViewModel: MeseroViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    ScannerQrScreen(
        onCodigoDetectado = { codigo ->
            meseroViewModel.validarLoginMesero(codigo)
            navController.popBackStack()
        },
        onVolver = { navController.popBackStack() }
    )
}

// Argument types of the waiter panel route
private fun NavArgumentBuilder.meseroIdArgumento() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.nombreMeseroArgumento() {
    type = NavType.StringType
}

@Composable
private fun PanelMeseroRuta(
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    ordenViewModel: OrdenViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // A missing argument becomes an empty string rather than null.
    val meseroId = backStackEntry.arguments?.getString("meseroId") ?: ""
    val nombreMesero = backStackEntry.arguments?.getString("nombreMesero") ?: ""
    val capacidades by suscripcionViewModel.capacidades.collectAsState()

    LaunchedEffect(capacidades.licenciaVencida) {
        // Compared with true so that a null, not yet known, licence state never navigates away.
        if (capacidades.licenciaVencida == true) {
            navController.navigate("licencia_frozen") {
                // Clears the whole back stack, so Back cannot return to the panel once the licence
                // has expired.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Keyed on Unit, so these syncs run once when the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        ordenViewModel.sincronizarAhora()
        ordenViewModel.sincronizarOrdenesMesero(meseroId, nombreMesero)
        ordenViewModel.sincronizarCategoriasYProductos()
    }

    // Keyed on meseroId so the flow is rebuilt only when the waiter changes; until it first emits,
    // the list is empty and the lookup below falls back.
    val ordenesAbiertas by remember(meseroId) {
        ordenViewModel.ordenesAbiertasPorMesero(meseroId)
    }.collectAsState(initial = emptyList())

    PanelMeseroScreen(
        meseroId = meseroId,
        meseroNombre = nombreMesero,
        onAbrirMesas = { navController.navigate("abrir_orden") },
        onAbrirOrden = { ordenId ->
            // Falls back to the order id as table label when the order isn't in the list
            val orden = ordenesAbiertas.find { it.id == ordenId }
            navController.navigate(
                Rutas.detalleOrden(ordenId, orden?.mesa ?: ordenId, orden?.paraLlevar ?: false)
            )
        },
        onCerrarSesion = {
            navController.navigate("menu") {
                // Pops any existing menu entry too, leaving one fresh menu on top with the panel
                // removed.
                popUpTo("menu") { inclusive = true }
            }
        },
        ordenViewModel = ordenViewModel
    )
}

@Composable
private fun AbrirOrdenRuta(
    ordenViewModel: OrdenViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val meseroActual by ordenViewModel.meseroActual.collectAsState()
    val nuevaOrdenMesa by ordenViewModel.nuevaOrdenMesa.collectAsState()
    val nuevaOrdenParaLlevar by ordenViewModel.paraLlevarOrden.collectAsState()
    AbrirOrdenScreen(
        meseroId = meseroActual?.id ?: "",
        onOrdenAbierta = { ordenId ->
            val mesa = nuevaOrdenMesa.ifBlank { "mesa" }
            navController.navigate(Rutas.detalleOrden(ordenId, mesa, nuevaOrdenParaLlevar)) {
                // Removes the order-opening screen, so Back from the order detail skips it.
                popUpTo("abrir_orden") { inclusive = true }
            }
        },
        onVolver = { navController.popBackStack() },
        ordenViewModel = ordenViewModel
    )
}

// Argument types of the next route: two text arguments and an integer defaulting to 0
private fun NavArgumentBuilder.argumentoTextoUno() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.argumentoTextoDos() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.argumentoEnteroConCero() {
    type = NavType.IntType
    // The default makes this argument optional in the route.
    defaultValue = 0
}
