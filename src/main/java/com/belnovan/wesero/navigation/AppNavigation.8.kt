package com.belnovan.wesero.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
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
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.belnovan.wesero.screens.MenuScreen
import com.belnovan.wesero.screens.admin.AdminLoginScreen
import com.belnovan.wesero.screens.admin.CrearEditarPlatilloScreen
import com.belnovan.wesero.screens.admin.DashboardAdminScreen
import com.belnovan.wesero.screens.admin.GestionMeserosScreen
import com.belnovan.wesero.screens.admin.GestionPlatillosScreen
import com.belnovan.wesero.screens.mesero.EscanerQrScreen
import com.belnovan.wesero.screens.mesero.LoginMeseroScreen
import com.belnovan.wesero.screens.mesero.MeseroScreen
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.belnovan.wesero.viewmodels.PlatilloViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel
import kotlinx.coroutines.flow.StateFlow

// ================================================================
// AppNavigation.kt — NavHost principal con todas las rutas
// ================================================================

@Composable
fun AppNavigation(
    initialDestination: String = Rutas.MENU,
    pendingQrData: StateFlow<QrPanelData?>,
    onQrConsumed: () -> Unit,
    // VM compartidos
    platilloViewModel: PlatilloViewModel,
    ordenViewModel: OrdenViewModel,
    meseroViewModel: MeseroViewModel,
    reporteViewModel: com.belnovan.wesero.viewmodels.ReporteViewModel,
    suscripcionViewModel: com.belnovan.wesero.viewmodels.SuscripcionViewModel
) {
    // Remembered across recompositions only. A new controller with an empty back stack is created
    // if AppNavigation leaves composition.
    val navController: NavHostController = rememberNavController()

    // startDestination comes from the caller and must be one of the routes registered below. All
    // four transitions are None, so every navigation, including pops, is instant.
    NavHost(
        navController    = navController,
        startDestination = initialDestination,
        // Sin animación global
        enterTransition  = { EnterTransition.None },
        exitTransition   = { ExitTransition.None },
        popEnterTransition  = { EnterTransition.None },
        popExitTransition   = { ExitTransition.None }
    ) {

        // ══════════════════════════════════════════════════════
        // PANTALLA PRINCIPAL — elegir rol
        // ══════════════════════════════════════════════════════
        composable<Rutas.Menu> {
            MenuScreen(
                viewModel         = ordenViewModel,
                meseroViewModelExterno = meseroViewModel,
                suscripcionViewModel   = suscripcionViewModel,
                onIrAdmin          = { navController.navigate(Rutas.LOGIN_ADMIN) },
                onIrLoginMesero    = { navController.navigate(Rutas.LOGIN_MESERO) },
                onScanQrMesero     = { navController.navigate(Rutas.ESCANER_QR) },
                onIrPanelMesero    = { meseroId, meseroNombre ->
                    ordenViewModel.setMeseroActual(meseroId, meseroNombre)
                    navController.navigate(Rutas.panelMesero(meseroId, meseroNombre)) {
                        // Keeps the menu and drops anything above it, so back from the panel
                        // returns to the menu rather than to a login or scanner screen.
                        popUpTo(Rutas.MENU)
                    }
                },
                onIrDashboard      = { navController.navigate(Rutas.DASHBOARD_ADMIN) },
                onIrGestionMeseros = { navController.navigate(Rutas.GESTION_MESEROS) },
                onDestinoInicial   = {}
            )
        }

        // ══════════════════════════════════════════════════════
        // PANTALLA PRINCIPAL MESERO (recibe URL del QR)
        // Este es el destino principal después de escanear el QR
        // ══════════════════════════════════════════════════════
        composable<Rutas.Mesero> { backStackEntry ->
            val datosMesero = backStackEntry.toRoute<Rutas.Mesero>()

            // Inyectar servicio Supabase al MeseroViewModel
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs each time this destination enters composition. Coming
                // back to the panel hands the view model a new SupabaseService instance along with
                // the OrdenViewModel.
                meseroViewModel.setSupabaseService(com.belnovan.wesero.data.remote.SupabaseService())
                meseroViewModel.setOrdenViewModel(ordenViewModel)
            }

            // Recomposes this destination whenever the pending QR value changes.
            val qrPanelData by pendingQrData.collectAsState()
            // Reruns whenever the pending QR value changes. Data for another mesero is left
            // untouched, so it stays pending instead of being consumed here.
            LaunchedEffect(qrPanelData) {
                // The view model receives the QR before onQrConsumed is called, so the data is
                // handed over before the pending value is released.
                qrPanelData?.takeIf { it.meseroId == datosMesero.meseroId }?.let { qr ->
                    meseroViewModel.recibirQrPanel(qr.meseroId, qr.codigoRestaurante, qr.timestamp)
                    onQrConsumed()
                }
            }

            // autoQr applies the same meseroId filter as the effect above, so this panel is never
            // given another mesero's QR.
            MeseroScreen(
                meseroViewModel = meseroViewModel,
                meseroId = datosMesero.meseroId,
                meseroNombre = datosMesero.meseroNombre,
                restauranteNombre = datosMesero.restauranteNombre,
                autoQr = qrPanelData?.takeIf { it.meseroId == datosMesero.meseroId },
                onSalir = {
                    meseroViewModel.logoutMesero()
                    navController.navigate(Rutas.MENU) {
                        // Inclusive pop removes the existing menu entry and everything above it,
                        // so after logout a fresh menu is the only entry of that stack.
                        popUpTo(Rutas.MENU) { inclusive = true }
                    }
                })
        }

        // ══════════════════════════════════════════════════════
        // LOGIN ADMIN
        // ══════════════════════════════════════════════════════
        composable<Rutas.LoginAdmin> {
            var error by remember { mutableStateOf<String?>(null) }

            AdminLoginScreen(
                onLoginExitoso = { id, nombre ->
                    // Admin tiene acceso total, activar modo super_admin sin importar licencia
                    suscripcionViewModel.activarModoAdmin(
                        restauranteId     = id,
                        restauranteNombre = nombre
                    )
                    ordenViewModel.setRestauranteId(id)
                    navController.navigate(Rutas.DASHBOARD_ADMIN) {
                        // Non-inclusive: the admin login is dropped and the menu stays below the
                        // dashboard, so back from the dashboard returns to the menu.
                        popUpTo(Rutas.MENU) { inclusive = false }
                    }
                },
                onBack = { navController.popBackStack() },
                error  = error,
                onErrorDismiss = { error = null }
            )
        }

        // ══════════════════════════════════════════════════════
        // DASHBOARD ADMIN
        // ══════════════════════════════════════════════════════
        composable<Rutas.DashboardAdmin> {
            DashboardAdminScreen(
                ordenViewModel          = ordenViewModel,
                platilloViewModel       = platilloViewModel,
                meseroViewModelExterno  = meseroViewModel,
                suscripcionViewModel    = suscripcionViewModel,
                onGestionarMeseros      = { navController.navigate(Rutas.GESTION_MESEROS) },
                onGestionarPlatillos    = { navController.navigate(Rutas.GESTION_PLATILLOS) },
                onVerReportes           = { navController.navigate(Rutas.REPORTES) },
                onLogout                = {
                    suscripcionViewModel.logout()
                    navController.navigate(Rutas.MENU) { popUpTo(Rutas.MENU) { inclusive = true } }
                }
            )
        }

        // ══════════════════════════════════════════════════════
        // GESTIÓN DE MESEROS
        // ══════════════════════════════════════════════════════
        composable<Rutas.GestionMeseros> {
            GestionMeserosScreen(
                viewModel = meseroViewModel,
                onBack    = { navController.popBackStack() }
            )
        }

        // ══════════════════════════════════════════════════════
        // ESCÁNER QR MESERO
        // Después de escanear exitosamente, navega al panel
        // ══════════════════════════════════════════════════════
        composable<Rutas.EscanerQr> {
            EscanerQrScreen(
                ordenViewModel          = ordenViewModel,
                onQrEscaneado           = { meseroId, meseroNombre ->
                    ordenViewModel.setMeseroActual(meseroId, meseroNombre)
                    navController.navigate(Rutas.panelMesero(meseroId, meseroNombre)) {
                        // Same back-stack rule as entering the panel from the menu: everything
                        // above the menu is dropped.
                        popUpTo(Rutas.MENU)
                    }
                },
                onCodigoRestauranteEscaneado = { _ ->
                },
                onSaltarEscaneo = {
                    navController.navigate(Rutas.LOGIN_MESERO)
                },
                onBack = { navController.popBackStack() }
            )
        }

        // ══════════════════════════════════════════════════════
        // LOGIN MESERO
        // Sin licencia activa se muestra un aviso en lugar de entrar al panel
        // ══════════════════════════════════════════════════════
        composable<Rutas.LoginMesero> {
            // Collected as state so the license check inside onLoginExitoso reads the latest
            // capabilities when the callback fires.
            val capacidades by suscripcionViewModel.capacidades.collectAsState()
            var errorLicencia by remember { mutableStateOf<String?>(null) }

            // When the license is expired, a successful login neither sets the current mesero nor
            // navigates. The user stays here and only the dialog appears.
            LoginMeseroScreen(
                onLoginExitoso = { meseroId, meseroNombre ->
                    if (capacidades.licenciaVencida) {
                        errorLicencia = "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador \u2192 Mi licencia."
                    } else {
                        ordenViewModel.setMeseroActual(meseroId, meseroNombre)
                        navController.navigate(Rutas.panelMesero(meseroId, meseroNombre)) {
                            // This is a literal route. If it does not match the menu entry's
                            // route, nothing is popped and the login screen stays under the panel.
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

            // The dialog is shown only while errorLicencia is non-null. Both dismiss and confirm
            // clear it. Because it is held with remember, it is lost when this destination leaves
            // composition.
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

        // ══════════════════════════════════════════════════════
        // GESTIÓN DE PLATILLOS
        // ══════════════════════════════════════════════════════
        composable<Rutas.GestionPlatillos> {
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
        composable<Rutas.CrearPlatillo> {
            // Saving and cancelling both pop back to the dish list.
            CrearEditarPlatilloScreen(
                platilloId = "",
                onGuardado = { navController.popBackStack() },
                onBack     = { navController.popBackStack() },
                viewModel  = platilloViewModel
            )
        }

        // Editar platillo existente
        composable(
            route     = "editar_platillo/{platilloId}",
            arguments = listOf(androidx.navigation.navArgument("platilloId") {
                // The id is passed through as text and is never parsed into a number.
                type = androidx.navigation.NavType.StringType
            })
        ) { backStackEntry ->
            val platilloId = backStackEntry.arguments?.getString("platilloId") ?: ""
            // A missing argument falls back to the same value the create route passes. Create and
            // edit share this screen and differ only in platilloId.
            CrearEditarPlatilloScreen(
                platilloId = platilloId,
                onGuardado = { navController.popBackStack() },
                onBack     = { navController.popBackStack() },
                viewModel  = platilloViewModel
            )
        }

    }
}
