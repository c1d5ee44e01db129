package com.belnovan.wesero.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.belnovan.wesero.screens.admin.EscanerAsistenciaScreen
import com.belnovan.wesero.screens.admin.GestionCocinaScreen
import com.belnovan.wesero.screens.admin.GestionMenuDigitalScreen
import com.belnovan.wesero.screens.admin.ImagenesRestauranteScreen
import com.belnovan.wesero.screens.admin.ReportesAdminScreen
import com.belnovan.wesero.screens.admin.ReportesHubScreen
import com.belnovan.wesero.screens.admin.ReportesEncuestasScreen
import com.belnovan.wesero.screens.admin.ReportesPlatillosMovimientoScreen
import com.belnovan.wesero.viewmodels.AsistenciaViewModel
import com.belnovan.wesero.viewmodels.CocinaViewModel
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.MenuDigitalViewModel
import com.belnovan.wesero.viewmodels.ReportesViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

/**
 * Declaring the argument as a string lets the route bodies read it with getString from the entry's
 * arguments.
 */
fun stringNavArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}

/**
 * Back pops only this entry, returning to whichever screen pushed the scanner.
 */
@Composable
fun escanerAsistenciaRoute(
    controller: NavHostController,
    asistenciaVm: AsistenciaViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // A missing regRol falls back to "ADMIN", so an entry without role arguments opens the scanner
    // in admin mode rather than failing.
    val rol = entry.arguments?.getString("regRol") ?: "ADMIN"
    // "-" stands for an empty id in the route
    val id = entry.arguments?.getString("regId")?.takeIf { it != "-" } ?: ""
    // A missing name becomes an empty string, matching the empty id, so the screen always gets
    // non-null user fields.
    val nombre = entry.arguments?.getString("regNombre") ?: ""
    EscanerAsistenciaScreen(
        rol = rol,
        userId = id,
        userNombre = nombre,
        onBack = { controller.popBackStack() },
        viewModel = asistenciaVm
    )
}

@Composable
fun gestionMenuDigitalRoute(
    controller: NavHostController,
    menuDigitalVm: MenuDigitalViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    GestionMenuDigitalScreen(
        onBack = { controller.popBackStack() },
        viewModel = menuDigitalVm
    )
}

@Composable
fun imagenesRestauranteRoute(
    controller: NavHostController,
    configVm: ConfigViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    ImagenesRestauranteScreen(
        onBack = { controller.popBackStack() },
        viewModel = configVm
    )
}

@Composable
fun gestionCocinaRoute(
    controller: NavHostController,
    cocinaVm: CocinaViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    GestionCocinaScreen(
        onBack = { controller.popBackStack() },
        viewModel = cocinaVm
    )
}

@Composable
fun reportesHubRoute(
    suscripcionVm: SuscripcionViewModel,
    controller: NavHostController,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Collected as state, so the hub recomposes and re-enables or disables its report entries
    // whenever the subscription capabilities change.
    val capacidades by suscripcionVm.capacidades.collectAsState()
    val conVentas = capacidades.reporteVentas
    val conEncuestas = capacidades.reporteEncuestas
    val conMovimiento = capacidades.reportePlatillosMovimiento
    val conAsistencias = capacidades.reporteAsistencias
    // The hub receives each capability flag next to its navigation callback; the route strings
    // here must match the destinations registered with this controller, or navigate throws.
    ReportesHubScreen(
        reporteVentasHabilitado = conVentas,
        reporteEncuestasHabilitado = conEncuestas,
        reportePlatillosMovimientoHabilitado = conMovimiento,
        reporteAsistenciasHabilitado = conAsistencias,
        onVentas = { controller.navigate("reportes_ventas") },
        onEncuestas = { controller.navigate("reportes_encuestas") },
        onMovimiento = { controller.navigate("reportes_platillos_movimiento") },
        onAsistencias = { controller.navigate("reportes_asistencias_registros") },
        onBack = { controller.popBackStack() }
    )
}

@Composable
fun reportesAdminRoute(
    controller: NavHostController,
    reportesVm: ReportesViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // The route is built through Rutas.detalleReporte from the tapped waiter's id and name.
    ReportesAdminScreen(
        onMeseroClick = { id, nombre ->
            controller.navigate(Rutas.detalleReporte(id, nombre))
        },
        onBack = { controller.popBackStack() },
        viewModel = reportesVm
    )
}

@Composable
fun reportesEncuestasRoute(
    controller: NavHostController,
    reportesVm: ReportesViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    ReportesEncuestasScreen(
        onBack = { controller.popBackStack() },
        viewModel = reportesVm
    )
}

@Composable
fun reportesPlatillosMovimientoRoute(
    controller: NavHostController,
    reportesVm: ReportesViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    ReportesPlatillosMovimientoScreen(
        onBack = { controller.popBackStack() },
        viewModel = reportesVm
    )
}
