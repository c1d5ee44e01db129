package com.belnovan.wesero.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.belnovan.wesero.screens.admin.ActivarLicenciaScreen
import com.belnovan.wesero.screens.admin.ControlAsistenciaScreen
import com.belnovan.wesero.screens.admin.PanelAdminScreen
import com.belnovan.wesero.viewmodels.AsistenciaViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

/**
 * Collects capacidades as state, so the panel recomposes whenever the license changes. Each
 * callback is remembered per controller, so the panel gets the same lambda instances across
 * recompositions.
 */
private fun panelAdminDestination(
    model: SuscripcionViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry,
): @Composable () -> Unit = {
    val licencia by model.capacidades.collectAsState()
    PanelAdminScreen(
        licencia                  = licencia,
        onGestionPersonal         = remember(controller) { { controller.navigate(Rutas.gestionPersonal(false)) } },
        onControlAsistencia       = remember(controller) { { controller.navigate("control_asistencia") } },
        onGestionPlatillos        = remember(controller) { { controller.navigate("gestion_platillos") } },
        onReportesAdmin           = remember(controller) { { controller.navigate("reportes_admin") } },
        onGestionCocina           = remember(controller) { { controller.navigate("gestion_cocina") } },
        onImagenesRestaurante     = remember(controller) { { controller.navigate("imagenes_restaurante") } },
        onCodigoVinculacion       = remember(controller) { { controller.navigate("codigo_vinculacion") } },
        onMenuDigital             = remember(controller) { { controller.navigate("menu_digital") } },
        onActivarLicencia         = remember(controller) { { controller.navigate("activar_licencia") } },
        // Goes to the menu, replacing any existing menu entry on the back stack.
        onMenu                    = remember(controller) { { controller.navigate("menu") { popUpTo("menu") { inclusive = true } } } },
    )
}

/**
 * Back and done both pop one entry, so finishing activation returns to whichever screen opened it.
 * The SuscripcionViewModel passed in is handed straight to the screen.
 */
private fun activarLicenciaDestination(
    model: SuscripcionViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry,
): @Composable () -> Unit = {
    ActivarLicenciaScreen(
        onBack = remember(controller) { { controller.popBackStack() } },
        onDone = remember(controller) { { controller.popBackStack() } },
        model  = model,
    )
}

/**
 * Admin entry to attendance control: the scanner is always opened with the fixed values "ADMIN",
 * "-" and "Administrador" instead of route arguments.
 */
private fun controlAsistenciaAdminDestination(
    model: AsistenciaViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry,
): @Composable () -> Unit = {
    ControlAsistenciaScreen(
        onScanClick = remember(controller) { { controller.navigate(Rutas.escanerAsistencia("ADMIN", "-", "Administrador")) } },
        onBack      = remember(controller) { { controller.popBackStack() } },
        model        = model,
    )
}

// Path arguments of the supervisor routes; both are plain strings.
private fun supervisorArguments() = listOf(
    navArgument("supervisorId") { type = NavType.StringType },
    navArgument("supervisorNombre") { type = NavType.StringType },
)

/**
 * Missing supervisorId or supervisorNombre arguments become empty strings rather than null. The
 * scan callback is keyed on both values, so a change in either rebuilds it with the current
 * supervisor.
 */
private fun controlAsistenciaSupervisorDestination(
    model: AsistenciaViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    back: NavBackStackEntry,
): @Composable () -> Unit = {
    val supervisorId     = back.arguments?.getString("supervisorId")     ?: ""
    val supervisorNombre = back.arguments?.getString("supervisorNombre") ?: ""
    ControlAsistenciaScreen(
        onScanClick = remember(controller, supervisorId, supervisorNombre) {
            { controller.navigate(Rutas.escanerAsistencia("SUPERVISOR", supervisorId, supervisorNombre)) }
        },
        onBack = remember(controller) { { controller.popBackStack() } },
        model   = model,
    )
}
