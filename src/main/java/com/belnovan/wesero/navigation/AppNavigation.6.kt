package com.belnovan.wesero.navigation

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.belnovan.wesero.licencia.CapacidadesLicencia
import com.belnovan.wesero.screens.mesero.ScannerQrScreen
import com.belnovan.wesero.screens.personal.PanelSupervisorScreen
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

/**
 * Entra al panel del supervisor tras iniciar sesión, salvo que la licencia
 * esté vencida; en ese caso deja un mensaje de error.
 */
internal fun entrarPanelSupervisor(
    controller: NavHostController,
    capacidades: State<CapacidadesLicencia>,
    mensajeError: MutableState<String?>,
    supervisorId: String,
    nombreSupervisor: String,
) {
    // The check runs before navigating; on expiry the user stays on the login and the dialog shows
    // the message.
    if (capacidades.value.licenciaVencida) {
        mensajeError.value =
            "Este restaurante no tiene una licencia Wesero activa. " +
                "El administrador debe activarla en Administrador \u2192 Mi licencia."
    } else {
        controller.navigate(Rutas.panelSupervisor(supervisorId, nombreSupervisor)) {
            // Removes the login screen from the back stack, so Back from the panel does not reopen
            // the login.
            popUpTo("login_supervisor") { inclusive = true }
        }
    }
}

internal fun volverDesdeLoginSupervisor(controller: NavHostController) {
    controller.popBackStack()
}

internal fun abrirEscanerQrSupervisor(controller: NavHostController) {
    controller.navigate("escaner_qr_supervisor")
}

/**
 * Dismissing or pressing OK clears the message, which hides the dialog.
 */
@Composable
internal fun DialogoErrorSupervisor(mensajeError: MutableState<String?>) {
    // Mostrar mensaje de error de sesión si existe
    mensajeError.value?.let { error ->
        AlertDialog(
            onDismissRequest = { mensajeError.value = null },
            confirmButton = {
                TextButton(onClick = { mensajeError.value = null }) {
                    Text("Ok")
                }
            },
            text = { Text(error) },
        )
    }
}

@Composable
internal fun EscanerQrSupervisor(
    meseroViewModel: MeseroViewModel,
    controller: NavHostController,
) {
    ScannerQrScreen(
        { codigo ->
            meseroViewModel.registrarCodigoSupervisorDesdeQr(codigo)
            // Registers the scanned code first, then closes the scanner and returns to the
            // previous screen.
            controller.popBackStack()
        },
        { controller.popBackStack() },
    )
}

internal val argumentosPanelSupervisor = listOf(
    navArgument("supervisorId") { type = NavType.StringType },
    navArgument("supervisorNombre") { type = NavType.StringType },
)

@Composable
internal fun PanelSupervisorDestino(
    suscripcionViewModel: SuscripcionViewModel,
    controller: NavHostController,
    meseroViewModel: MeseroViewModel,
    back: NavBackStackEntry,
) {
    // A missing argument becomes an empty string.
    val supervisorId = back.arguments?.getString("supervisorId") ?: ""
    val supervisorNombre = back.arguments?.getString("supervisorNombre") ?: ""
    val capacidades by suscripcionViewModel.capacidades.collectAsState()

    // Sin licencia activa el panel no se puede usar
    LaunchedEffect(capacidades.licenciaVencida) {
        // Keyed on the expiry flag, so the check runs again whenever the flag changes and closes
        // an open panel.
        if (capacidades.licenciaVencida) {
            controller.navigate("menu") {
                // Pops the existing menu entry and this panel, so Back cannot return to the panel
                // with an expired licence.
                popUpTo("menu") { inclusive = true }
            }
        }
    }

    // The surveys entry needs both the survey report and surveys-in-staff capabilities.
    PanelSupervisorScreen(
        supervisorNombre,
        supervisorId,
        meseroViewModel,
        capacidades.controlAsistencia,
        capacidades.personal,
        capacidades.reporteVentas,
        capacidades.cocinaGestion,
        capacidades.codigoQrVinculacion,
        capacidades.reporteEncuestas && capacidades.encuestasCalidadEnPersonal,
        { controller.navigate(Rutas.controlAsistenciaSupervisor(supervisorId, supervisorNombre)) },
        { controller.navigate(Rutas.gestionPersonal(true)) },
        { controller.navigate("reportes_admin") },
        { controller.navigate("gestion_cocina") },
        { controller.navigate("codigo_vinculacion") },
        { controller.navigate("supervisor_encuestas") },
        {
            controller.navigate("menu") {
                popUpTo("menu") { inclusive = true }
            }
        },
    )
}
