/*
 * Wires the app's Compose navigation. AppNavigation creates one NavHostController and ten
 * ViewModels, starts at "carga", and hands them all to buildNavGraph. Each route function below
 * reads its arguments from the NavBackStackEntry, passes a shared ViewModel to its screen, and
 * turns the screen's callbacks into navigate or popBackStack calls, with popUpTo rules that keep
 * the back stack anchored at "menu". SuscripcionViewModel.capacidades is the state the flows
 * share. Role logins check licenciaVencida before leaving and show an AlertDialog instead, while
 * the staff and kitchen screens watch it in a LaunchedEffect and leave by themselves. The splash
 * waits for a Firebase session and then replaces itself with the menu.
 */
package com.belnovan.wesero.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.belnovan.wesero.R
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.licencia.CapacidadesLicencia
import com.belnovan.wesero.screens.PantallaMenu
import com.belnovan.wesero.screens.VincularDispositivoScreen
import com.belnovan.wesero.screens.admin.ActivarLicenciaScreen
import com.belnovan.wesero.screens.admin.CodigoVinculacionScreen
import com.belnovan.wesero.screens.admin.ControlAsistenciaScreen
import com.belnovan.wesero.screens.admin.CrearEditarPlatilloScreen
import com.belnovan.wesero.screens.admin.CrearMeseroScreen
import com.belnovan.wesero.screens.admin.EscanerAsistenciaScreen
import com.belnovan.wesero.screens.admin.GestionCocinaScreen
import com.belnovan.wesero.screens.admin.GestionMeserosScreen
import com.belnovan.wesero.screens.admin.GestionMenuDigitalScreen
import com.belnovan.wesero.screens.admin.GestionPlatillosScreen
import com.belnovan.wesero.screens.admin.ImagenesRestauranteScreen
import com.belnovan.wesero.screens.admin.LogoRestauranteScreen
import com.belnovan.wesero.screens.admin.LoginAdminScreen
import com.belnovan.wesero.screens.admin.PanelAdminScreen
import com.belnovan.wesero.screens.admin.DetalleReporteMeseroScreen
import com.belnovan.wesero.screens.admin.EncuestasCalidadMeseroScreen
import com.belnovan.wesero.screens.admin.ReportesAdminScreen
import com.belnovan.wesero.screens.admin.ReportesAsistenciasScreen
import com.belnovan.wesero.screens.admin.ReportesEncuestasScreen
import com.belnovan.wesero.screens.admin.ReportesHubScreen
import com.belnovan.wesero.screens.admin.ReportesPlatillosMovimientoScreen
import com.belnovan.wesero.screens.cocina.LoginCocinaScreen
import com.belnovan.wesero.screens.cocina.PantallaCocinaScreen
import com.belnovan.wesero.screens.mesero.CerrarOrdenScreen
import com.belnovan.wesero.screens.mesero.DetalleOrdenScreen
import com.belnovan.wesero.screens.mesero.EncuestaSatisfaccionScreen
import com.belnovan.wesero.screens.mesero.LoginMeseroScreen
import com.belnovan.wesero.screens.mesero.ScannerQrScreen
import com.belnovan.wesero.screens.mesero.SeleccionarPlatillosScreen
import com.belnovan.wesero.screens.personal.LoginAdministrativoScreen
import com.belnovan.wesero.screens.personal.LoginSupervisorScreen
import com.belnovan.wesero.screens.personal.PanelAdministrativoScreen
import com.belnovan.wesero.screens.personal.PanelSupervisorScreen
import com.belnovan.wesero.screens.personal.SupervisorMonitoreoEncuestasScreen
import com.belnovan.wesero.ui.utils.rememberIsLandscape
import com.belnovan.wesero.ui.utils.rememberIsTablet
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
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.delay

private const val MSJ_LICENCIA_REQUERIDA = "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador \u2192 Mi licencia."

/**
 * Root composable: one NavHost fills a black box, and the host's padding is switched per route so
 * splash and menu draw under the system bars while every other screen is inset.
 */
@Composable
fun AppNavigation() {
    // The single controller passed to every destination; remember keeps it across recompositions,
    // so navigate and popBackStack from any screen act on one back stack.
    val navController   = rememberNavController()
    // These ViewModels are obtained outside the NavHost, so they come from the owner around
    // AppNavigation rather than from a back-stack entry. Every screen handed one sees the same
    // instance: the waiter set through setMeseroActual at login is what cerrarOrdenRoute later
    // reads from meseroActual.
    val meseroVM        : MeseroViewModel        = viewModel()
    val platilloVM      : PlatilloViewModel      = viewModel()
    val ordenVM         : OrdenViewModel         = viewModel()
    val reportesVM      : ReportesViewModel      = viewModel()
    val cocinaVM        : CocinaViewModel        = viewModel()
    val configVM        : ConfigViewModel        = viewModel()
    val menuDigitalVM   : MenuDigitalViewModel   = viewModel()
    val encuestaVM      : EncuestaViewModel      = viewModel()
    val asistenciaVM    : AsistenciaViewModel    = viewModel()
    // suscripcionVM carries capacidades, the licence flags that login routes check before
    // navigating and that panels watch to send the user back out.
    val suscripcionVM   : SuscripcionViewModel   = viewModel()

    // Pantallas que ocupan toda la pantalla (sin padding de sistema)
    val backStackEntry  = navController.currentBackStackEntryAsState()
    // Null while no entry is current; for destinations with arguments this is the registered route
    // pattern, not the filled path, so only exact plain names compare equal below.
    val rutaActual      = backStackEntry.value?.destination?.route
    // Only "carga" and "menu" count as full screen. Renaming either route means updating these
    // literals, or that screen would gain system bar padding.
    val pantallaCompleta = rutaActual == "carga" ||
            rutaActual == "menu"


    // The black background shows wherever the NavHost is inset by the status and navigation bar
    // padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Starts at "carga", so the graph built below must register a destination under exactly
        // that name; the padding modifier changes whenever rutaActual does.
        NavHost(
            navController    = navController,
            startDestination = "carga",
            modifier         = Modifier
                .fillMaxSize()
                .then(
                    if (pantallaCompleta) Modifier
                    else Modifier
                        .statusBarsPadding()
                        .navigationBarsPadding()
                )
        ) {
            // Arguments are positional, so their order has to match buildNavGraph's parameter
            // list; `this` is the NavGraphBuilder receiver where the destinations are registered.
            buildNavGraph(
                navController, suscripcionVM, configVM, cocinaVM,
                asistenciaVM, menuDigitalVM, reportesVM, meseroVM,
                platilloVM, ordenVM, encuestaVM, this
            )
        }
    }
}

/**
 * Splash destination: when PantallaCargaNav reports it has finished, it moves on to the main menu.
 */
@Composable
internal fun PantallaCargaRoute(navController: NavHostController) {
    PantallaCargaNav(
        {
            navController.navigate("menu") {
                // inclusive = true removes "carga" itself, so Back on the menu leaves the app
                // instead of replaying the splash.
                popUpTo("carga") { inclusive = true }
            }
        }
    )
}

/**
 * Main menu. The mesero and cocina buttons first require a linked device, then an active licence,
 * and only then open their login; the admin button is not gated here.
 */
@Composable
internal fun PantallaLoginRoute(
    suscripcionViewModel: SuscripcionViewModel,
    configViewModel: ConfigViewModel,
    navController: NavHostController
) {
    val context = LocalContext.current
    // Assumes the Application class is RestauranteApp; its preferences.restauranteId tells whether
    // this device is linked to a restaurant.
    val app = context.applicationContext as RestauranteApp
    // Delegated State: every read of capacidades, including reads inside the click lambdas,
    // returns the latest flags collected from the ViewModel.
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    // The kitchen button is enabled if either flag is true; with both false, showCocina is false.
    val cocinaDesdeMenu = capacidades.modoLegadoSinDocumento || capacidades.cocinaBotonMenuPrincipal
    // A non-null value opens the licence dialog below; plain remember keeps it across
    // recompositions but not across configuration changes.
    var mensajeError by remember { mutableStateOf<String?>(null) }
    PantallaMenu(
        onAdminClick = { navController.navigate("login_admin") },
        onMeseroClick = {
            if (app.preferences.restauranteId != null) {
                // Order of checks: an unlinked device goes to "vincular_desde_rol" even if the
                // licence has lapsed, because licenciaVencida is only consulted once restauranteId
                // is present.
                if (capacidades.licenciaVencida) {
                    // Nothing else happens here: the user stays on the menu and the dialog below
                    // shows this text.
                    mensajeError =
                        "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador → Mi licencia."
                } else {
                    navController.navigate("login_mesero")
                }
            } else {
                navController.navigate("vincular_desde_rol")
            }
        },
        onCocinaClick = {
            if (app.preferences.restauranteId != null) {
                // Same decision chain as the mesero button, ending at "login_cocina" instead of
                // "login_mesero".
                if (capacidades.licenciaVencida) {
                    mensajeError =
                        "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador → Mi licencia."
                } else {
                    navController.navigate("login_cocina")
                }
            } else {
                navController.navigate("vincular_desde_rol")
            }
        },
        showCocina = cocinaDesdeMenu,
        onVincularClick = { navController.navigate("vincular_dispositivo") },
        onLogoutConfirm = { app.desvincularYReiniciar(context) },
        configViewModel = configViewModel
    )
    // Both the OK button and a tap outside the dialog clear mensajeError, which removes the dialog
    // on the next recomposition.
    mensajeError?.let { texto ->
        AlertDialog(
            onDismissRequest = { mensajeError = null },
            confirmButton = { TextButton(onClick = { mensajeError = null }) { Text("OK") } },
            title = { Text("Licencia activa necesaria") },
            text = { Text(texto) }
        )
    }
}

/**
 * Plain device linking opened from the menu; on success it pops back to the screen that opened it.
 */
@Composable
internal fun VincularDispositivoRoute(navController: NavHostController) {
    VincularDispositivoScreen(
        onVinculado = { navController.popBackStack() }
    )
}

/**
 * Opened when a role is chosen on an unlinked device, both from the main menu and from the admin
 * login's supervisor and administrativo entries.
 */
@Composable
internal fun VincularDesdeRolRoute(navController: NavHostController) {
    // This differs from the plain linking route only by passing abrirRolesAlFinal = true.
    VincularDispositivoScreen(
        onVinculado = { navController.popBackStack() },
        abrirRolesAlFinal = true
    )
}

@Composable
fun codigoVinculacionDestination(controller: NavHostController, @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    // Keyed on controller, so the same lambda instance is reused across recompositions instead of
    // a new callback each time.
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    CodigoVinculacionScreen(onBack)
}

/**
 * Kitchen login. A successful login replaces "login_cocina" with "pantalla_cocina", unless the
 * licence has lapsed; then a dialog is shown and the user stays on the login.
 */
@Composable
fun loginCocinaDestination(
    suscripcionVm: SuscripcionViewModel,
    controller: NavHostController,
    cocinaVm: CocinaViewModel,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val capacidades by suscripcionVm.capacidades.collectAsState()
    var mensajeLicencia by remember { mutableStateOf<String?>(null) }

    // Rebuilt when capacidades or controller changes; licenciaVencida is tested when the login
    // callback actually runs.
    val onLogin: () -> Unit = remember(capacidades, controller) {
        {
            if (capacidades.licenciaVencida) {
                mensajeLicencia =
                    "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador → Mi licencia."
            } else {
                controller.navigate("pantalla_cocina") {
                    // Popping "login_cocina" inclusively means Back from the kitchen screen
                    // returns to what was below the login, not to the login form.
                    popUpTo("login_cocina") { inclusive = true }
                }
            }
        }
    }
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }

    LoginCocinaScreen(
        onLogin = onLogin,
        onBack = onBack,
        viewModel = cocinaVm,
    )

    mensajeLicencia?.let { mensaje ->
        val onDismiss = remember { { mensajeLicencia = null } }
        // Both dismiss paths set mensajeLicencia to null; onDismiss is remembered, so the dialog
        // keeps one lambda while it stays open.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { mensajeLicencia = null }) { Text("Entendido") }
            },
            title = { Text("Licencia Wesero") },
            text = { Text(mensaje) },
        )
    }
}

/**
 * Kitchen working screen that leaves by itself when the licence lapses.
 */
@Composable
fun pantallaCocinaDestination(
    suscripcionVm: SuscripcionViewModel,
    controller: NavHostController,
    cocinaVm: CocinaViewModel,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val capacidades by suscripcionVm.capacidades.collectAsState()

    // Runs on entry and again each time licenciaVencida changes; only a true value navigates.
    androidx.compose.runtime.LaunchedEffect(capacidades.licenciaVencida) {
        if (capacidades.licenciaVencida) {
            controller.navigate("login_cocina") {
                // inclusive = false keeps the menu and drops everything above it, so the stack
                // becomes menu, then login_cocina.
                popUpTo("menu") { inclusive = false }
            }
        }
    }

    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }

    PantallaCocinaScreen(
        onBack = onBack,
        viewModel = cocinaVm,
    )
}

/**
 * Admin login hub. Besides the admin path it offers entries for supervisor and administrativo
 * staff, and each of those first requires a linked device.
 */
@Composable
fun loginAdminDestination(
    suscripcionVm: SuscripcionViewModel,
    controller: NavHostController,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as RestauranteApp
    val capacidades by suscripcionVm.capacidades.collectAsState()
    // Passed on as supervisorDesdeLogin; capacidades.administrativo is passed the same way, as
    // administrativoDesdeLogin, for the administrativo entry.
    val superDesdeLogin = capacidades.supervisorDesdeLoginAdmin

    // popUpTo("menu") without inclusive clears the login screens above the menu, so Back from the
    // admin panel lands on the menu.
    val onAdmin = remember(controller) {
        { controller.navigate("panel_admin") { popUpTo("menu") } }
    }
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Pushed on top of this login, so Back from "login_email" returns here.
    val onEmail = remember(controller) { { controller.navigate("login_email") } }
    // Keyed only on app and controller; restauranteId is read at click time, so linking the device
    // later takes effect without recomposition.
    val onSupervisor = remember(app, controller) {
        {
            if (app.preferences.restauranteId != null) {
                controller.navigate("login_supervisor")
            } else {
                controller.navigate("vincular_desde_rol")
            }
        }
    }
    // The administrativo staff enters here too, as the licence allows (capacidades.administrativo).
    val onAdministrativo = remember(app, controller) {
        {
            if (app.preferences.restauranteId != null) {
                controller.navigate("login_administrativo")
            } else {
                controller.navigate("vincular_desde_rol")
            }
        }
    }

    LoginAdminScreen(
        onAdmin = onAdmin,
        onBack = onBack,
        onEmail = onEmail,
        onSupervisor = onSupervisor,
        supervisorDesdeLogin = superDesdeLogin,
        onAdministrativo = onAdministrativo,
        administrativoDesdeLogin = capacidades.administrativo,
    )
}

/**
 * Admin panel. Every callback is a remembered navigate to a fixed route, and the whole capacidades
 * object is forwarded to the screen.
 */
@Composable
fun panelAdminDestination(
    model: SuscripcionViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val licencia by model.capacidades.collectAsState()
    // Rutas.gestionPersonal(false) here and gestionPersonal(true) from the supervisor panel select
    // the mode that gestionPersonalRoute reads back from modoSupervisor.
    PanelAdminScreen(
        capacidades               = licencia,
        onGestionarPersonal       = remember(controller) { { controller.navigate(Rutas.gestionPersonal(false)) } },
        onControlAsistencia       = remember(controller) { { controller.navigate("control_asistencia") } },
        onGestionarPlatillos      = remember(controller) { { controller.navigate("gestion_platillos") } },
        onReportes                = remember(controller) { { controller.navigate("reportes_admin") } },
        onCocina                  = remember(controller) { { controller.navigate("gestion_cocina") } },
        onInfoRestaurante         = remember(controller) { { controller.navigate("imagenes_restaurante") } },
        onCodigoQr                = remember(controller) { { controller.navigate("codigo_vinculacion") } },
        onMenusDigitales          = remember(controller) { { controller.navigate("menu_digital") } },
        onMiLicencia              = remember(controller) { { controller.navigate("activar_licencia") } },
        // Goes to the menu, replacing any existing menu entry on the back stack.
        onCerrarSesion            = remember(controller) { { controller.navigate("menu") { popUpTo("menu") { inclusive = true } } } },
    )
}

/**
 * Licence activation. Leaving and a successful activation both just pop back, and the screen
 * receives the same SuscripcionViewModel whose capacidades the other routes read.
 */
@Composable
fun activarLicenciaDestination(
    model: SuscripcionViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    ActivarLicenciaScreen(
        onVolver   = remember(controller) { { controller.popBackStack() } },
        onActivada = remember(controller) { { controller.popBackStack() } },
        viewModel  = model,
    )
}

/**
 * Attendance control opened by the administrator; each scan registers with role "ADMIN", id "-"
 * and name "Administrador".
 */
@Composable
fun controlAsistenciaAdminDestination(
    model: AsistenciaViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // escanerAsistenciaRoute turns the "-" id back into an empty string.
    ControlAsistenciaScreen(
        onEscanearRegistro = remember(controller) { { controller.navigate(Rutas.escanerAsistencia("ADMIN", "-", "Administrador")) } },
        onVolver    = remember(controller) { { controller.popBackStack() } },
        vm           = model,
    )
}

// Path arguments of the supervisor routes; both are plain strings.
private fun supervisorArguments() = listOf(
    navArgument("supervisorId") { type = NavType.StringType },
    navArgument("supervisorNombre") { type = NavType.StringType },
)

/**
 * Supervisor version of attendance control: the supervisor's id and name come from the route and
 * are forwarded to the scanner with role "SUPERVISOR".
 */
@Composable
fun controlAsistenciaSupervisorDestination(
    model: AsistenciaViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    back: NavBackStackEntry,
) {
    // A missing argument becomes an empty string instead of failing.
    val supervisorId     = back.arguments?.getString("supervisorId")     ?: ""
    val supervisorNombre = back.arguments?.getString("supervisorNombre") ?: ""
    // Keyed on id and name as well, so the scanner route is rebuilt if the arguments differ.
    ControlAsistenciaScreen(
        onEscanearRegistro = remember(controller, supervisorId, supervisorNombre) {
            { controller.navigate(Rutas.escanerAsistencia("SUPERVISOR", supervisorId, supervisorNombre)) }
        },
        onVolver = remember(controller) { { controller.popBackStack() } },
        vm      = model,
    )
}

/**
 * Sets a navArgument's type to String; its signature fits the builder block that navArgument
 * takes.
 */
fun stringNavArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}

/**
 * Attendance scanner. When arguments are missing it falls back so that a bare entry scans as
 * "ADMIN" with an empty id and an empty name.
 */
@Composable
fun escanerAsistenciaRoute(
    controller: NavHostController,
    asistenciaVm: AsistenciaViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val rol = entry.arguments?.getString("regRol") ?: "ADMIN"
    // "-" stands for an empty id in the route
    val id = entry.arguments?.getString("regId")?.takeIf { it != "-" } ?: ""
    // Unlike the id, the name has no "-" handling and is passed through as given.
    val nombre = entry.arguments?.getString("regNombre") ?: ""
    EscanerAsistenciaScreen(
        registradorRol = rol,
        registradorId = id,
        registradorNombre = nombre,
        onVolver = { controller.popBackStack() },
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

/**
 * Restaurant images. The logo editor is pushed on top, so its Back returns here, and both screens
 * share configVm.
 */
@Composable
fun imagenesRestauranteRoute(
    controller: NavHostController,
    configVm: ConfigViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    ImagenesRestauranteScreen(
        onBack = { controller.popBackStack() },
        onLogo = { controller.navigate(Rutas.LOGO_RESTAURANTE) },
        viewModel = configVm
    )
}

/**
 * Takes no back-stack entry and reads no route arguments; changes go through the shared configVm.
 */
@Composable
fun logoRestauranteRoute(controller: NavHostController, configVm: ConfigViewModel) {
    LogoRestauranteScreen(
        onVolver = { controller.popBackStack() },
        model = configVm
    )
}

/**
 * Kitchen management gets the same cocinaVm as the kitchen login and the kitchen screen.
 */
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

/**
 * Reports hub. Each report has its own licence flag, and every callback navigates to a fixed
 * route.
 */
@Composable
fun reportesHubRoute(
    suscripcionVm: SuscripcionViewModel,
    controller: NavHostController,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Any change in capacidades recomposes this route and passes the four flags again.
    val capacidades by suscripcionVm.capacidades.collectAsState()
    val conVentas = capacidades.reporteVentas
    val conEncuestas = capacidades.reporteEncuestas
    val conMovimiento = capacidades.reportePlatillosMovimiento
    val conAsistencias = capacidades.reporteAsistencias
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

/**
 * Sales by waiter; tapping one pushes the detail route that Rutas.detalleReporte builds from its
 * id and name.
 */
@Composable
fun reportesAdminRoute(
    controller: NavHostController,
    reportesVm: ReportesViewModel,
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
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

/**
 * Takes no back-stack entry; Back pops to the hub.
 */
@Composable
fun reportesAsistenciasRoute(
    controller: NavHostController,
    reportesVm: ReportesViewModel
) {
    ReportesAsistenciasScreen(
        onBack = { controller.popBackStack() },
        viewModel = reportesVm
    )
}

/** Detalle de ventas de un mesero; los argumentos llegan ya decodificados desde la ruta. */
@Composable
fun detalleReporteRoute(
    controller: NavHostController,
    reportesVm: ReportesViewModel,
    entry: NavBackStackEntry
) {
    // Absent arguments fall back to empty strings.
    DetalleReporteMeseroScreen(
        meseroId = entry.arguments?.getString("meseroId") ?: "",
        nombreMesero = entry.arguments?.getString("nombreMesero") ?: "",
        onVolver = { controller.popBackStack() },
        model = reportesVm
    )
}

/**
 * One waiter's quality surveys, reached both from staff management and from supervisor monitoring.
 */
@Composable
fun encuestasCalidadMeseroRoute(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    EncuestasCalidadMeseroScreen(
        meseroId = entry.arguments?.getString("meseroId") ?: "",
        nombreMesero = entry.arguments?.getString("nombreMesero") ?: "",
        onVolver = { controller.popBackStack() }
    )
}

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
    // Reads capacidades.value when the login succeeds, so a licence that lapsed after the screen
    // opened is still caught.
    if (capacidades.value.licenciaVencida) {
        // DialogoErrorSupervisor draws its dialog from this same MutableState.
        mensajeError.value =
            "Este restaurante no tiene una licencia Wesero activa. " +
                "El administrador debe activarla en Administrador \u2192 Mi licencia."
    } else {
        controller.navigate(Rutas.panelSupervisor(supervisorId, nombreSupervisor)) {
            // Removing "login_supervisor" inclusively makes Back from the panel return to what
            // lies beneath the login, the admin login when it was opened from there.
            popUpTo("login_supervisor") { inclusive = true }
        }
    }
}

// LOGIN SUPERVISOR
@Composable
fun loginSupervisorRoute(
    suscripcionViewModel: SuscripcionViewModel,
    controller: NavHostController,
    meseroViewModel: MeseroViewModel
) {
    // Kept as State objects rather than delegated values so they can be handed to
    // entrarPanelSupervisor and DialogoErrorSupervisor, which read and write them.
    val capacidades = suscripcionViewModel.capacidades.collectAsState()
    val mensajeError = remember { mutableStateOf<String?>(null) }
    LoginSupervisorScreen(
        onLoginExitoso = { id, nombre ->
            entrarPanelSupervisor(controller, capacidades, mensajeError, id, nombre)
        },
        onVolver = { volverDesdeLoginSupervisor(controller) },
        onEscanearQr = { abrirEscanerQrSupervisor(controller) },
        viewModel = meseroViewModel
    )
    // Draws nothing while mensajeError is null.
    DialogoErrorSupervisor(mensajeError)
}

internal fun volverDesdeLoginSupervisor(controller: NavHostController) {
    controller.popBackStack()
}

internal fun abrirEscanerQrSupervisor(controller: NavHostController) {
    // Pushes the QR scanner over the supervisor login.
    controller.navigate("escaner_qr_supervisor")
}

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

/**
 * Supervisor QR login: the scanned code is handed to meseroViewModel and the scanner pops back to
 * the screen below.
 */
@Composable
internal fun EscanerQrSupervisor(
    meseroViewModel: MeseroViewModel,
    controller: NavHostController,
) {
    ScannerQrScreen(
        { codigo ->
            meseroViewModel.registrarCodigoSupervisorDesdeQr(codigo)
            // Pops right after the call and does not wait for any outcome; what follows from the
            // code is left to the ViewModel.
            controller.popBackStack()
        },
        { controller.popBackStack() },
    )
}

/**
 * Same two string arguments as supervisorArguments, held as a value rather than built by a
 * function.
 */
internal val argumentosPanelSupervisor = listOf(
    navArgument("supervisorId") { type = NavType.StringType },
    navArgument("supervisorNombre") { type = NavType.StringType },
)

/**
 * Supervisor panel: the route arguments identify the supervisor, licence flags switch sections on,
 * and a lapsed licence sends the user to a fresh menu.
 */
@Composable
internal fun PanelSupervisorDestino(
    suscripcionViewModel: SuscripcionViewModel,
    controller: NavHostController,
    meseroViewModel: MeseroViewModel,
    back: NavBackStackEntry,
) {
    val supervisorId = back.arguments?.getString("supervisorId") ?: ""
    val supervisorNombre = back.arguments?.getString("supervisorNombre") ?: ""
    val capacidades by suscripcionViewModel.capacidades.collectAsState()

    // Sin licencia activa el panel no se puede usar
    LaunchedEffect(capacidades.licenciaVencida) {
        // Runs on entry and whenever licenciaVencida flips; only a true value leaves the panel.
        if (capacidades.licenciaVencida) {
            controller.navigate("menu") {
                // Navigating to "menu" while popping "menu" inclusively leaves a single new menu
                // entry, with the old one and everything above it gone.
                popUpTo("menu") { inclusive = true }
            }
        }
    }

    // Positional arguments, so the order must match PanelSupervisorScreen: the name comes before
    // the id, then the flags, then the callbacks. Surveys are on only when reporteEncuestas and
    // encuestasCalidadEnPersonal are both true.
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
            // Logout rebuilds the menu the same way as the licence check above.
            controller.navigate("menu") {
                popUpTo("menu") { inclusive = true }
            }
        },
    )
}

/**
 * Supervisor survey monitoring; choosing a waiter pushes that waiter's quality survey route.
 */
@Composable
fun SupervisorMonitoreoContent(
    navController: NavHostController,
    meseroViewModel: MeseroViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) = SupervisorMonitoreoEncuestasScreen(
    onVerEncuestasMesero = { mesero ->
        navController.navigate(
            Rutas.encuestasCalidadMesero(mesero.id, mesero.nombre)
        )
    },
    onVolver = { navController.popBackStack() },
    model = meseroViewModel
)

/**
 * Administrativo login: the same licence check as the other role logins, then the administrativo
 * panel with the login popped.
 */
@Composable
fun LoginAdministrativoContent(
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    meseroViewModel: MeseroViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    var mensajeLicencia by remember { mutableStateOf<String?>(null) }

    LoginAdministrativoScreen(
        onLoginExitoso = { administrativoId, nombre ->
            if (capacidades.licenciaVencida) {
                // mensajeBloqueoAdmin is declared further down; a top-level const can be used
                // before its declaration.
                mensajeLicencia = mensajeBloqueoAdmin
            } else {
                navController.navigate(Rutas.panelAdministrativo(administrativoId, nombre)) {
                    // Popping "login_administrativo" inclusively keeps the login form off the
                    // stack behind the panel.
                    popUpTo("login_administrativo") { inclusive = true }
                }
            }
        },
        onVolver = { navController.popBackStack() },
        onEscanearQr = { navController.navigate("escaner_qr_administrativo") },
        viewModel = meseroViewModel
    )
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

/**
 * Administrativo QR login: the code is validated for RolPersonal.ADMINISTRATIVO and the scanner
 * pops right after the call.
 */
@Composable
fun EscanerQrContent(
    meseroViewModel: MeseroViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) = ScannerQrScreen(
    onCodigo = { codigo ->
        meseroViewModel.validarLoginPorRol(codigo, RolPersonal.ADMINISTRATIVO)
        navController.popBackStack()
    },
    onVolver = { navController.popBackStack() }
)

// Route arguments of the administrative panel are plain strings.
fun NavArgumentBuilder.argumentoPanelAdministrativo() {
    type = NavType.StringType
}

/**
 * Administrativo panel: only the name is read from the route. A lapsed licence, on entry or later,
 * returns to a fresh menu through comprobarLicenciaPanel.
 */
@Composable
fun PanelAdministrativoContent(
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) = run {
    // orEmpty turns a missing "adminvoNombre" argument into an empty name.
    val nombre = backStackEntry.arguments?.getString("adminvoNombre").orEmpty()
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    val verificarLicencia = capacidades.licenciaVencida
    // Keyed on the flag, so the check runs on entry and again each time it flips.
    LaunchedEffect(verificarLicencia) {
        comprobarLicenciaPanel(verificarLicencia, navController)
    }

    // Leaving uses the same menu options as the licence check, so both exits produce one fresh
    // menu entry.
    PanelAdministrativoScreen(
        administrativoNombre = nombre,
        onSalir = { navController.navigate("menu") { menuNavOptions() } }
    )
}

/**
 * Navigates only when licenciaVencida is true; a false value does nothing.
 */
private fun comprobarLicenciaPanel(
    licenciaVencida: Boolean,
    navController: NavHostController
) {
    if (licenciaVencida) {
        navController.navigate("menu") {
            menuNavOptions()
        }
    }
}

// Vuelve al menú quitando el menú anterior y todo lo que hay encima, como los paneles del personal.
private fun NavOptionsBuilder.menuNavOptions() {
    popUpTo("menu") { inclusive = true }
}

// GESTIÓN DE PERSONAL ("0" = administrador, "1" = supervisor)
@Composable
fun gestionPersonalRoute(
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    meseroViewModel: MeseroViewModel,
    backStackEntry: NavBackStackEntry
) {
    // Any value other than "1", including a missing argument, means administrator mode.
    val modoSupervisor = backStackEntry.arguments?.getString("modoSupervisor") == "1"
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    // esAdministrador also needs the staff-survey licence flag, and in supervisor mode it is false
    // whatever the licence says. Example: modoSupervisor false and encuestasCalidadEnPersonal true
    // give esSupervisor false and esAdministrador true.
    GestionMeserosScreen(
        onAgregarMesero = { navController.navigate(Rutas.crearPersonalRuta(modoSupervisor)) },
        onVerEncuestasCalidad = { mesero ->
            navController.navigate(Rutas.encuestasCalidadMesero(mesero.id, mesero.nombre))
        },
        onVolver = { navController.popBackStack() },
        esSupervisor = modoSupervisor,
        esAdministrador = !modoSupervisor && capacidades.encuestasCalidadEnPersonal,
        viewModel = meseroViewModel
    )
}

// CREAR PERSONAL: solo el administrador puede dar de alta a un supervisor
@Composable
fun crearPersonalRoute(
    navController: NavHostController,
    meseroViewModel: MeseroViewModel,
    backStackEntry: NavBackStackEntry
) {
    // puedeCrearSupervisor is the negation of the mode, so "1" gives false and any other value
    // gives true.
    val modoSupervisor = backStackEntry.arguments?.getString("modoSupervisor") == "1"
    CrearMeseroScreen(
        onMeseroCreado = { navController.popBackStack() },
        onVolver = { navController.popBackStack() },
        puedeCrearSupervisor = !modoSupervisor,
        model = meseroViewModel
    )
}

/** Navegar al panel mesero limpiando el backstack hasta "menu" */
private fun NavHostController.navigateToPanelMesero(meseroId: String, nombreMesero: String) {
    navigate(Rutas.panelMesero(meseroId, nombreMesero)) {
        popUpTo("menu") {
            inclusive = false
        }
    }
}

/**
 * Pantalla de carga: espera la sesión Firebase (máx 5s) y garantiza un mínimo
 * de 2500ms en pantalla antes de llamar a onTerminado.
 */
@Composable
private fun PantallaCargaNav(onTerminado: () -> Unit) {
    // Drives the Crossfade: switching it to false fades the splash image out over 600 ms.
    var visible by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        // Both limits are measured from this one timestamp, so the time spent waiting for Firebase
        // counts toward the 2500 ms minimum.
        val inicioEspera = System.currentTimeMillis()
        // Esperar a que Firebase restaure la sesión (máx 5s)
        while (FirebaseAuth.getInstance().currentUser == null) {
            // Polls every 100 ms; if no user is restored, the loop stops after about 5000 ms and
            // the splash continues anyway.
            if (System.currentTimeMillis() - inicioEspera >= 5000L) break
            delay(100L)
        }
        // Garantizar mínimo 2500ms de visualización
        val transcurrido = System.currentTimeMillis() - inicioEspera
        // Example: a user restored after 800 ms leaves 1700 ms to wait; a loop that ran to the
        // 5000 ms cap adds no further delay.
        if (transcurrido < 2500L) {
            delay(2500L - transcurrido)
        }
        visible = false
        // visible is cleared right before onTerminado, which PantallaCargaRoute uses to navigate
        // to the menu.
        onTerminado()
    }

    // Tablets in landscape use Fit so the whole image shows; every other case uses Crop to fill
    // the screen.
    val isTablet = rememberIsTablet()
    val isLandscape = rememberIsLandscape()
    Crossfade(
        targetState = visible,
        animationSpec = tween(durationMillis = 600),
        label = "splash_fade"
    ) { showSplash ->
        if (showSplash) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF080808)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.pagcarga),
                    contentDescription = "Pantalla de carga",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (isTablet && isLandscape)
                        ContentScale.Fit
                    else
                        ContentScale.Crop
                )
            }
        }
    }
}

// LOGIN MESERO
// Sin licencia activa se muestra un aviso en lugar de entrar al panel
@Composable
fun loginMeseroRoute(
    suscripcionViewModel: SuscripcionViewModel,
    ordenViewModel: OrdenViewModel,
    navController: NavHostController,
    meseroViewModel: MeseroViewModel
) {
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    var errorLicencia by remember { mutableStateOf<String?>(null) }

    LoginMeseroScreen(
        onLoginExitoso = { meseroId, meseroNombre ->
            if (capacidades.licenciaVencida) {
                errorLicencia = "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador \u2192 Mi licencia."
            } else {
                // The waiter is stored in ordenViewModel before leaving, so later order screens
                // such as cerrarOrdenRoute can read it back from meseroActual.
                ordenViewModel.setMeseroActual(meseroId, meseroNombre)
                navController.navigate(Rutas.panelMesero(meseroId, meseroNombre)) {
                    // popUpTo("menu") without inclusive removes the login and anything else above
                    // the menu, keeping the menu as Back's target.
                    popUpTo("menu")
                }
            }
        },
        onBack        = { navController.popBackStack() },
        onEscanearQr  = {
            navController.navigate("escaner_qr")
        },
        viewModel     = meseroViewModel
    )

    errorLicencia?.let { mensaje ->
        AlertDialog(
            onDismissRequest = { errorLicencia = null },
            confirmButton = {
                TextButton(onClick = { errorLicencia = null }) {
                    Text("Entendido")
                }
            },
            title = { Text("Licencia inactiva") },
            text = { Text(mensaje) }
        )
    }
}

// GESTIÓN DE PLATILLOS
@Composable
fun gestionPlatillosRoute(navController: NavHostController, platilloViewModel: PlatilloViewModel) {
    // Creation uses the fixed "crear_platillo" route; editing uses Rutas.editarPlatillo with the
    // dish id.
    GestionPlatillosScreen(
        onCrearNuevo  = { navController.navigate("crear_platillo") },
        onEditarPlatillo = { id ->
            navController.navigate(Rutas.editarPlatillo(id))
        },
        onBack        = { navController.popBackStack() },
        viewModel     = platilloViewModel
    )
}

// Crear nuevo platillo
@Composable
fun crearPlatilloRoute(navController: NavHostController, platilloViewModel: PlatilloViewModel) {
    // An empty platilloId is passed when creating; editarPlatilloRoute passes the id taken from
    // its route.
    CrearEditarPlatilloScreen(
        platilloId = "",
        onGuardado = { navController.popBackStack() },
        onBack     = { navController.popBackStack() },
        viewModel  = platilloViewModel
    )
}

// Editar platillo existente
@Composable
fun editarPlatilloRoute(
    navController: NavHostController,
    platilloViewModel: PlatilloViewModel,
    backStackEntry: NavBackStackEntry
) {
    // A missing argument falls back to "", the same value crearPlatilloRoute passes.
    val platilloId = backStackEntry.arguments?.getString("platilloId") ?: ""
    CrearEditarPlatilloScreen(
        platilloId = platilloId,
        onGuardado = { navController.popBackStack() },
        onBack     = { navController.popBackStack() },
        viewModel  = platilloViewModel
    )
}

// ── DetalleOrden ──────────────────────────────────────
@Composable
fun detalleOrdenRoute(navController: NavHostController, ordenViewModel: OrdenViewModel, back: NavBackStackEntry) {
    val ordenId    = back.arguments?.getString("ordenId") ?: ""
    val mesa       = back.arguments?.getString("mesa") ?: ""
    // paraLlevar is an Int argument: 1 means take-away, and any other value, or no arguments at
    // all, means not.
    val paraLlevar = (back.arguments?.getInt("paraLlevar") ?: 0) == 1
    // The kitchen ticket of dishes added from here takes this order's flag.
    LaunchedEffect(ordenId, paraLlevar) { ordenViewModel.setParaLlevarOrden(paraLlevar) }

    // Adding dishes and closing the sale push routes built from ordenId and mesa; a transferred
    // bill simply pops back.
    DetalleOrdenScreen(
        ordenId     = ordenId,
        mesa        = mesa,
        paraLlevar  = paraLlevar,
        onAgregarPlatillos = {
            navController.navigate(Rutas.seleccionarPlatillos(ordenId, mesa))
        },
        onCerrarVenta = {
            navController.navigate(Rutas.cerrarOrden(ordenId, mesa))
        },
        onVolver    = { navController.popBackStack() },
        onCuentaTraspasada = { navController.popBackStack() },
        viewModel   = ordenViewModel
    )
}

// ── Seleccionar Platillos ─────────────────────────────
@Composable
fun seleccionarPlatillosRoute(ordenViewModel: OrdenViewModel, navController: NavHostController, back: NavBackStackEntry) {
    val ordenId = back.arguments?.getString("ordenId") ?: ""
    val mesa    = back.arguments?.getString("mesa") ?: ""

    // Read from ordenViewModel rather than from the route, so it is the flag that
    // detalleOrdenRoute last set.
    val paraLlevar by ordenViewModel.paraLlevarOrden.collectAsState()

    SeleccionarPlatillosScreen(
        ordenId        = ordenId,
        mesa           = mesa,
        onVerDetalle   = {
            // popUpTo: anti-stacking — evita copias del DetalleOrden en el historial
            navController.navigate(Rutas.detalleOrden(ordenId, mesa, paraLlevar)) {
                popUpTo(Rutas.detalleOrden(ordenId, mesa, paraLlevar)) {
                    inclusive = true   // elimina también esta copia antes de crear la nueva
                }
            }
        },
        onVolver       = { navController.popBackStack() },
        ordenViewModel = ordenViewModel
    )
}

// ── Cerrar Orden / Cobro ──────────────────────────────
@Composable
fun cerrarOrdenRoute(
    ordenViewModel: OrdenViewModel,
    suscripcionViewModel: SuscripcionViewModel,
    navController: NavHostController,
    back: NavBackStackEntry
) {
    val ordenId     = back.arguments?.getString("ordenId") ?: ""
    val mesa        = back.arguments?.getString("mesa") ?: ""
    val meseroAuth  = ordenViewModel.meseroActual.collectAsState().value
    // caps.encuestaPostVenta is read when onConfirmar runs and chooses between the survey and the
    // waiter panel.
    val caps        by suscripcionViewModel.capacidades.collectAsState()

    CerrarOrdenScreen(
        ordenId    = ordenId,
        mesa       = mesa,
        onConfirmar = { oId, m, mid, mnombre ->
            if (caps.encuestaPostVenta) {
                // Encuesta disponible → navegar a encuesta
                navController.navigate(Rutas.encuestaSatisfaccion(oId, m, mid, mnombre)) {
                    // Both branches pop the close-order entry inclusively, so Back cannot return
                    // to a payment screen that was already confirmed.
                    popUpTo(Rutas.cerrarOrden(oId, m)) { inclusive = true }
                }
            } else {
                // Sin módulo de encuesta → panel directamente
                navController.navigate(Rutas.panelMesero(mid, mnombre)) {
                    popUpTo(Rutas.cerrarOrden(oId, m)) { inclusive = true }
                }
            }
        },
        onVolver = { navController.popBackStack() },
        ordenViewModel = ordenViewModel
    )
}

// ── Encuesta de Satisfacción ──────────────────────────
@Composable
fun encuestaSatisfaccionRoute(navController: NavHostController, encuestaViewModel: EncuestaViewModel, back: NavBackStackEntry) {
    // All four arguments fall back to empty strings; meseroId and meseroNombre are used again to
    // build the waiter panel route at the end.
    val ordenId      = back.arguments?.getString("ordenId") ?: ""
    val mesa         = back.arguments?.getString("mesa") ?: ""
    val meseroId     = back.arguments?.getString("meseroId") ?: ""
    val meseroNombre = back.arguments?.getString("meseroNombre") ?: ""
    EncuestaSatisfaccionScreen(
        ordenId      = ordenId,
        mesa         = mesa,
        meseroId     = meseroId,
        meseroNombre = meseroNombre,
        onFinalizar  = {
            navController.navigate(Rutas.panelMesero(meseroId, meseroNombre)) {
                // Pops up to the route held in Rutas.ENCUESTA_SATISFACCION inclusively, so the
                // finished survey is gone before the panel shows.
                popUpTo(Rutas.ENCUESTA_SATISFACCION) { inclusive = true }
            }
        },
        viewModel    = encuestaViewModel
    )
}
