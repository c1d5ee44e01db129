package com.belnovan.wesero.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.screens.mesero.ScannerQrScreen
import com.belnovan.wesero.screens.personal.LoginAdministrativoScreen
import com.belnovan.wesero.screens.personal.PanelAdministrativoScreen
import com.belnovan.wesero.screens.personal.SupervisorMonitoreoEncuestasScreen
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

@Composable
private fun SupervisorMonitoreoContent(
    navController: NavHostController,
    meseroViewModel: MeseroViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) = SupervisorMonitoreoEncuestasScreen(
    onMeseroSelected = { mesero ->
        navController.navigate(
            Rutas.encuestasCalidadMesero(mesero.id, mesero.nombre)
        )
    },
    onBack = { navController.popBackStack() },
    viewModel = meseroViewModel
)

@Composable
private fun LoginAdministrativoContent(
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    meseroViewModel: MeseroViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    // Null means no dialog. The value is remembered across recompositions.
    var mensajeLicencia by remember { mutableStateOf<String?>(null) }

    LoginAdministrativoScreen(
        onLogin = { administrativoId, nombre ->
            if (capacidades.licenciaVencida) {
                // A blocked login stays on this screen and only shows the dialog. The flag is read
                // when the callback runs, not when the screen was built.
                mensajeLicencia = mensajeBloqueoAdmin
            } else {
                navController.navigate(Rutas.panelAdministrativo(administrativoId, nombre)) {
                    // Removes the login screen and everything above it from the back stack, so
                    // pressing back from the panel does not return to login.
                    popUpTo("login_administrativo") { inclusive = true }
                }
            }
        },
        onBack = { navController.popBackStack() },
        onEscanearQr = { navController.navigate("escaner_qr_administrativo") },
        viewModel = meseroViewModel
    )
    // Both dismissing and accepting clear the message, which closes the dialog.
    mensajeLicencia?.let { mensaje ->
        AlertDialog(
            onDismissRequest = { mensajeLicencia = null },
            confirmButton = {
                TextButton(onClick = {
                    mensajeLicencia = null
                }) { Text("Aceptar") }
            },
            title = { Text("Licencia requerida") },
            text = { Text(mensaje) }
        )
    }
}

private const val mensajeBloqueoAdmin =
    "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador → Mi licencia."

@Composable
private fun EscanerQrContent(
    meseroViewModel: MeseroViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) = ScannerQrScreen(
    onCodigoEscaneado = { codigo ->
        meseroViewModel.validarLoginPorRol(codigo, RolPersonal.ADMINISTRATIVO)
        navController.popBackStack()
    },
    onBack = { navController.popBackStack() }
)

// Route arguments of the administrative panel are plain strings.
private fun NavArgumentBuilder.argumentoPanelAdministrativo() {
    type = NavType.StringType
}

@Composable
private fun PanelAdministrativoContent(
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) = run {
    // A missing argument gives an empty name, not null.
    val nombre = backStackEntry.arguments?.getString("adminvoNombre").orEmpty()
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    val verificarLicencia = capacidades.licenciaVencida
    // Keyed on the licence flag, so the check runs on first display and again whenever the flag
    // changes, which sends an open panel back to the menu if the licence expires.
    LaunchedEffect(verificarLicencia) {
        comprobarLicenciaPanel(verificarLicencia, navController)
    }

    PanelAdministrativoScreen(
        administrativoNombre = nombre,
        onSalir = { navController.navigate("menu") { menuNavOptions() } }
    )
}

private fun comprobarLicenciaPanel(
    licenciaVencida: Boolean,
    navController: NavHostController
) {
    // With an active licence nothing happens, and the panel stays.
    if (licenciaVencida) {
        navController.navigate("menu") {
            menuNavOptions()
        }
    }
}
