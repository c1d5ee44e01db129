/*
 * Builds the app's navigation graph by binding each route string to a destination composable on
 * the given NavGraphBuilder. The view models are passed in once and shared by every route that
 * takes them, so state set on one screen, such as the current waiter or a new order's table, is
 * still there on the next. Path placeholders such as {meseroId} are declared as typed arguments,
 * and each destination reads them back from its NavBackStackEntry. The waiter flow is wired here
 * directly: the QR scanner hands a code to MeseroViewModel, the waiter panel opens abrir_orden,
 * and an opened order replaces that form with detalle_orden.
 */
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
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.belnovan.wesero.screens.auth.LoginEmailScreen
import com.belnovan.wesero.screens.mesero.AbrirOrdenScreen
import com.belnovan.wesero.screens.mesero.PanelMeseroScreen
import com.belnovan.wesero.screens.mesero.ScannerQrScreen
import com.belnovan.wesero.viewmodels.AsistenciaViewModel
import com.belnovan.wesero.viewmodels.CocinaViewModel
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.EncuestaViewModel
import com.belnovan.wesero.viewmodels.MenuDigitalViewModel
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.belnovan.wesero.viewmodels.PlatilloViewModel
import com.belnovan.wesero.viewmodels.ReportesViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

// Registers every route of the app on the NavHost graph.
fun buildNavGraph(
    controller: NavHostController,
    suscripcionViewModel: SuscripcionViewModel,
    configViewModel: ConfigViewModel,
    cocinaViewModel: CocinaViewModel,
    asistenciaViewModel: AsistenciaViewModel,
    menuDigitalViewModel: MenuDigitalViewModel,
    reportesViewModel: ReportesViewModel,
    meseroViewModel: MeseroViewModel,
    platilloViewModel: PlatilloViewModel,
    ordenViewModel: OrdenViewModel,
    encuestaViewModel: EncuestaViewModel,
    navGraphBuilder: NavGraphBuilder
) {
    // Each composable lambda runs with the route's AnimatedContentScope as this and its
    // NavBackStackEntry as entry; destinations that need neither, like this one, simply leave them
    // unused.
    navGraphBuilder.composable("carga") { entry ->
        PantallaCargaRoute(controller)
    }
    // Reads no route arguments. When the account already linked here signs in, the admin panel
    // opens with "menu" left beneath it.
    navGraphBuilder.composable("login_email") {
        LoginEmailScreen(onExitoso = { controller.navigate("panel_admin") { popUpTo("menu") } })
    }
    // The same suscripcionViewModel and configViewModel instances go to every route that takes
    // them, so anything this screen loads is shared with those routes.
    navGraphBuilder.composable("menu") { entry ->
        PantallaLoginRoute(suscripcionViewModel, configViewModel, controller)
    }
    navGraphBuilder.composable("vincular_dispositivo") { entry ->
        VincularDispositivoRoute(controller)
    }
    navGraphBuilder.composable("vincular_desde_rol") { entry ->
        VincularDesdeRolRoute(controller)
    }
    navGraphBuilder.composable("codigo_vinculacion") { entry ->
        codigoVinculacionDestination(controller, this, entry)
    }
    navGraphBuilder.composable("login_cocina") { entry ->
        loginCocinaDestination(suscripcionViewModel, controller, cocinaViewModel, this, entry)
    }
    navGraphBuilder.composable("pantalla_cocina") { entry ->
        pantallaCocinaDestination(suscripcionViewModel, controller, cocinaViewModel, this, entry)
    }
    navGraphBuilder.composable("login_admin") { entry ->
        loginAdminDestination(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("panel_admin") { entry ->
        panelAdminDestination(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("activar_licencia") { entry ->
        activarLicenciaDestination(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("control_asistencia") { entry ->
        controlAsistenciaAdminDestination(asistenciaViewModel, controller, this, entry)
    }
    // Every {name} in the path needs a navArgument with the same name, and the matching path
    // segment becomes that argument's value: control_asistencia_supervisor/s1/N1 gives
    // supervisorId "s1" and supervisorNombre "N1".
    navGraphBuilder.composable(
        "control_asistencia_supervisor/{supervisorId}/{supervisorNombre}",
        arguments = listOf(
            navArgument("supervisorId", ::stringNavArgument),
            navArgument("supervisorNombre", ::stringNavArgument)
        )
    ) { entry ->
        controlAsistenciaSupervisorDestination(asistenciaViewModel, controller, this, entry)
    }
    // The three segments are matched by position, so a caller must put role, id and name in
    // exactly this order.
    navGraphBuilder.composable(
        "escaner_asistencia/{regRol}/{regId}/{regNombre}",
        arguments = listOf(
            navArgument("regRol", ::stringNavArgument),
            navArgument("regId", ::stringNavArgument),
            navArgument("regNombre", ::stringNavArgument)
        )
    ) { entry ->
        escanerAsistenciaRoute(controller, asistenciaViewModel, this, entry)
    }
    navGraphBuilder.composable("menu_digital") { entry ->
        gestionMenuDigitalRoute(controller, menuDigitalViewModel, this, entry)
    }
    navGraphBuilder.composable("imagenes_restaurante") { entry ->
        imagenesRestauranteRoute(controller, configViewModel, this, entry)
    }
    navGraphBuilder.composable("logo_restaurante") { entry ->
        logoRestauranteRoute(controller, configViewModel)
    }
    navGraphBuilder.composable("gestion_cocina") { entry ->
        gestionCocinaRoute(controller, cocinaViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_admin") { entry ->
        reportesHubRoute(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("reportes_ventas") { entry ->
        reportesAdminRoute(controller, reportesViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_encuestas") { entry ->
        reportesEncuestasRoute(controller, reportesViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_platillos_movimiento") { entry ->
        reportesPlatillosMovimientoRoute(controller, reportesViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_asistencias_registros") { entry ->
        reportesAsistenciasRoute(controller, reportesViewModel)
    }
    // This route takes the same meseroId and nombreMesero pair as panel_mesero, but declares them
    // with stringNavArgument instead of the builders used there.
    navGraphBuilder.composable(
        "detalle_reporte/{meseroId}/{nombreMesero}",
        arguments = listOf(
            navArgument("meseroId", ::stringNavArgument),
            navArgument("nombreMesero", ::stringNavArgument)
        )
    ) { entry ->
        detalleReporteRoute(controller, reportesViewModel, entry)
    }
    // modoSupervisor is a path segment with no default, so every caller has to put a value in it;
    // crear_personal below reads it the same way.
    navGraphBuilder.composable(
        "gestion_personal/{modoSupervisor}",
        arguments = listOf(
            navArgument("modoSupervisor", ::stringNavArgument)
        )
    ) { entry ->
        gestionPersonalRoute(suscripcionViewModel, controller, meseroViewModel, entry)
    }
    // This route reuses the waiter-panel builders, which set both arguments to NavType.StringType.
    navGraphBuilder.composable(
        "encuestas_calidad_mesero/{meseroId}/{nombreMesero}",
        arguments = listOf(
            navArgument("meseroId", NavArgumentBuilder::meseroIdArgumento),
            navArgument("nombreMesero", NavArgumentBuilder::nombreMeseroArgumento)
        )
    ) { entry ->
        encuestasCalidadMeseroRoute(controller, entry)
    }
    navGraphBuilder.composable(
        "crear_personal/{modoSupervisor}",
        arguments = listOf(
            navArgument("modoSupervisor", ::stringNavArgument)
        )
    ) { entry ->
        crearPersonalRoute(controller, meseroViewModel, entry)
    }
    navGraphBuilder.composable("login_supervisor") { entry ->
        loginSupervisorRoute(suscripcionViewModel, controller, meseroViewModel)
    }
    navGraphBuilder.composable("escaner_qr_supervisor") { entry ->
        EscanerQrSupervisor(meseroViewModel, controller)
    }
    navGraphBuilder.composable(
        "panel_supervisor/{supervisorId}/{supervisorNombre}",
        arguments = listOf(
            navArgument("supervisorId", ::stringNavArgument),
            navArgument("supervisorNombre", ::stringNavArgument)
        )
    ) { entry ->
        PanelSupervisorDestino(suscripcionViewModel, controller, meseroViewModel, entry)
    }
    navGraphBuilder.composable("supervisor_encuestas") { entry ->
        SupervisorMonitoreoContent(controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("login_administrativo") { entry ->
        LoginAdministrativoContent(suscripcionViewModel, controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("escaner_qr_administrativo") { entry ->
        EscanerQrContent(meseroViewModel, controller, this, entry)
    }
    // One builder sets up both administrative-panel arguments.
    navGraphBuilder.composable(
        "panel_administrativo/{adminvoId}/{adminvoNombre}",
        arguments = listOf(
            navArgument("adminvoId", NavArgumentBuilder::argumentoPanelAdministrativo),
            navArgument("adminvoNombre", NavArgumentBuilder::argumentoPanelAdministrativo)
        )
    ) { entry ->
        PanelAdministrativoContent(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("gestion_platillos") { entry ->
        gestionPlatillosRoute(controller, platilloViewModel)
    }
    navGraphBuilder.composable("crear_platillo") { entry ->
        crearPlatilloRoute(controller, platilloViewModel)
    }
    navGraphBuilder.composable(
        "editar_platillo/{platilloId}",
        arguments = listOf(
            navArgument("platilloId", ::stringNavArgument)
        )
    ) { entry ->
        editarPlatilloRoute(controller, platilloViewModel, entry)
    }
    navGraphBuilder.composable("login_mesero") { entry ->
        loginMeseroRoute(suscripcionViewModel, ordenViewModel, controller, meseroViewModel)
    }
    navGraphBuilder.composable("escaner_qr") { entry ->
        ScannerQrRuta(meseroViewModel, controller, this, entry)
    }
    // PanelMeseroRuta reads these arguments by the names meseroId and nombreMesero, so a rename
    // here has to be made there as well.
    navGraphBuilder.composable(
        "panel_mesero/{meseroId}/{nombreMesero}",
        arguments = listOf(
            navArgument("meseroId", NavArgumentBuilder::meseroIdArgumento),
            navArgument("nombreMesero", NavArgumentBuilder::nombreMeseroArgumento)
        )
    ) { entry ->
        PanelMeseroRuta(suscripcionViewModel, controller, ordenViewModel, this, entry)
    }
    navGraphBuilder.composable("abrir_orden") { entry ->
        AbrirOrdenRuta(ordenViewModel, controller, this, entry)
    }
    // The third segment is read as an integer with 0 as its declared default: detalle_orden/o1/5/1
    // gives ordenId "o1", mesa "5" and paraLlevar 1. PanelMeseroRuta and AbrirOrdenRuta both build
    // this path through Rutas.detalleOrden.
    navGraphBuilder.composable(
        "detalle_orden/{ordenId}/{mesa}/{paraLlevar}",
        arguments = listOf(
            navArgument("ordenId", NavArgumentBuilder::argumentoTextoUno),
            navArgument("mesa", NavArgumentBuilder::argumentoTextoDos),
            navArgument("paraLlevar", NavArgumentBuilder::argumentoEnteroConCero)
        )
    ) { entry ->
        detalleOrdenRoute(controller, ordenViewModel, entry)
    }
    navGraphBuilder.composable(
        "seleccionar_platillos/{ordenId}/{mesa}",
        arguments = listOf(
            navArgument("ordenId", ::stringNavArgument),
            navArgument("mesa", ::stringNavArgument)
        )
    ) { entry ->
        seleccionarPlatillosRoute(ordenViewModel, controller, entry)
    }
    navGraphBuilder.composable(
        "cerrar_orden/{ordenId}/{mesa}",
        arguments = listOf(
            navArgument("ordenId", ::stringNavArgument),
            navArgument("mesa", ::stringNavArgument)
        )
    ) { entry ->
        cerrarOrdenRoute(ordenViewModel, suscripcionViewModel, controller, entry)
    }
    // The four values are taken from the path in this order: ordenId, mesa, meseroId,
    // meseroNombre.
    navGraphBuilder.composable(
        "encuesta_satisfaccion/{ordenId}/{mesa}/{meseroId}/{meseroNombre}",
        arguments = listOf(
            navArgument("ordenId", ::stringNavArgument),
            navArgument("mesa", ::stringNavArgument),
            navArgument("meseroId", ::stringNavArgument),
            navArgument("meseroNombre", ::stringNavArgument)
        )
    ) { entry ->
        encuestaSatisfaccionRoute(controller, encuestaViewModel, entry)
    }
}

// Vacía el código escrito y, si se da, también su mensaje de error.
private fun limpiarCodigo(codigoState: MutableState<String>, errorState: MutableState<String?>?) {
    // Writing the empty string to the MutableState makes every composable that reads it recompose
    // with an empty field.
    codigoState.value = ""
    // Because of the safe call, the error state is left alone when the caller passes null.
    errorState?.value = null
}

/**
 * This button clears only the typed code: it passes null as the error state, so any error message
 * already shown stays in place.
 */
@Composable
private fun BotonLimpiarCodigo(codigoState: MutableState<String>) {
    TextButton(
        onClick = { limpiarCodigo(codigoState, null) }
    ) {
        Text("App")
    }
}

/**
 * The scanned code goes to validarLoginMesero and the scanner is popped right after that call
 * returns. This route reads no outcome itself; the outcome stays in the meseroViewModel instance
 * that buildNavGraph also gives to the other waiter routes.
 */
@Composable
private fun ScannerQrRuta(
    meseroViewModel: MeseroViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    ScannerQrScreen(
        onCodigo = { codigo ->
            meseroViewModel.validarLoginMesero(codigo)
            navController.popBackStack()
        },
        onVolver = { navController.popBackStack() }
    )
}

// Argument types of the waiter panel route
private fun NavArgumentBuilder.meseroIdArgumento() {
    // With StringType the path segment reaches the destination as plain text, without any parsing.
    type = NavType.StringType
}

/**
 * This builder matches meseroIdArgumento; both are reused for the encuestas_calidad_mesero
 * arguments.
 */
private fun NavArgumentBuilder.nombreMeseroArgumento() {
    type = NavType.StringType
}

/**
 * Shows the waiter panel for the meseroId and nombreMesero taken from the path. It watches the
 * license flag, registers the waiter with ordenViewModel once, and keeps the waiter's open orders
 * so that a tapped order can be turned into its detail route.
 */
@Composable
private fun PanelMeseroRuta(
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    ordenViewModel: OrdenViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // The elvis operator covers both a missing arguments bundle and a missing key, so an empty id
    // still reaches asignarMesero and ordenesAbiertasPorMesero.
    val meseroId = backStackEntry.arguments?.getString("meseroId") ?: ""
    val nombreMesero = backStackEntry.arguments?.getString("nombreMesero") ?: ""
    // capacidades is collected as state, so any new value recomposes this route and may restart
    // the effect below.
    val capsMesPanel = suscripcionViewModel.capacidades.collectAsState()

    // The effect runs when the route enters composition and again every time licenciaVencida
    // changes; the current capabilities state goes to navegarSiVencidaMesPanel.
    LaunchedEffect(capsMesPanel.value.licenciaVencida) {
        navegarSiVencidaMesPanel(navController, capsMesPanel)
    }

    // Keyed on Unit, so the waiter is set once when the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        asignarMesero(ordenViewModel, meseroId, nombreMesero)
    }

    // remember keyed on meseroId builds the orders flow once per waiter, so recompositions don't
    // make a new flow and restart its collection. Until the first emission the list is empty, so a
    // tap during that time uses the fallbacks below.
    val ordenesAbiertas by remember(meseroId) {
        ordenViewModel.ordenesAbiertasPorMesero(meseroId)
    }.collectAsState(initial = emptyList())

    // In onVerNota, an order missing from the list also gets paraLlevar false: an unknown id "o7"
    // becomes detalleOrden("o7", "o7", false).
    PanelMeseroScreen(
        meseroId = meseroId,
        nombreMesero = nombreMesero,
        onNuevaNota = { navController.navigate("abrir_orden") },
        onVerNota = { ordenId ->
            // Falls back to the order id as table label when the order isn't in the list
            val orden = ordenesAbiertas.find { it.id == ordenId }
            navController.navigate(
                Rutas.detalleOrden(ordenId, orden?.mesa ?: ordenId, orden?.paraLlevar ?: false)
            )
        },
        onCerrarSesion = {
            navController.navigate("menu") {
                // Popping "menu" inclusively and then pushing it again leaves one fresh menu entry
                // with this panel gone beneath it, so pressing back cannot return to the panel.
                popUpTo("menu") { inclusive = true }
            }
        },
        viewModel = ordenViewModel
    )
}

/**
 * Collects the current waiter and the new order's table and take-away flag from ordenViewModel. It
 * passes the waiter id to the form, or "" when no waiter is set, and turns an opened order into
 * its detail route.
 */
@Composable
private fun AbrirOrdenRuta(
    ordenViewModel: OrdenViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // These are local delegated properties, so the callback below reads their state when it fires,
    // not only when it was created.
    val meseroActual by ordenViewModel.meseroActual.collectAsState()
    val nuevaOrdenMesa by ordenViewModel.nuevaOrdenMesa.collectAsState()
    val nuevaOrdenParaLlevar by ordenViewModel.paraLlevarOrden.collectAsState()
    // A blank table is replaced by the literal "mesa", so the detail route always gets a non-blank
    // value: "" or "  " becomes "mesa", while "12" stays "12".
    AbrirOrdenScreen(
        meseroId = meseroActual?.id ?: "",
        onOrdenAbierta = { ordenId ->
            val mesa = nuevaOrdenMesa.ifBlank { "mesa" }
            navController.navigate(Rutas.detalleOrden(ordenId, mesa, nuevaOrdenParaLlevar)) {
                // Removing abrir_orden inclusively replaces the form with the detail screen, so
                // back goes to whatever lay beneath the form, such as panel_mesero when it was
                // opened from the new-note action there.
                popUpTo("abrir_orden") { inclusive = true }
            }
        },
        onVolver = { navController.popBackStack() },
        viewModel = ordenViewModel
    )
}

// Argument types of the next route: two text arguments and an integer defaulting to 0
private fun NavArgumentBuilder.argumentoTextoUno() {
    // The order id reaches the destination as text.
    type = NavType.StringType
}

/**
 * The table value is kept as text, so labels that aren't numbers are allowed.
 */
private fun NavArgumentBuilder.argumentoTextoDos() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.argumentoEnteroConCero() {
    type = NavType.IntType
    // A route that supplies no value for this argument gets 0, the same value that a false
    // take-away flag would need if it is encoded as 0.
    defaultValue = 0
}
