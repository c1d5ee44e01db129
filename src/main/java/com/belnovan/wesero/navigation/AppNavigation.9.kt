package com.belnovan.wesero.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.belnovan.wesero.screens.mesero.CerrarOrdenScreen
import com.belnovan.wesero.screens.mesero.DetalleOrdenScreen
import com.belnovan.wesero.screens.mesero.EncuestaSatisfaccionScreen
import com.belnovan.wesero.screens.mesero.SeleccionarPlatillosScreen
import com.belnovan.wesero.viewmodels.EncuestaViewModel
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

@Composable
fun AppNavigation(navController: NavHostController) {
    // The view models are created once at this level, so every destination shares the same
    // instances. Order state such as paraLlevarOrden and meseroActual therefore carries over from
    // one screen to the next.
    val ordenViewModel: OrdenViewModel = viewModel()
    val suscripcionViewModel: SuscripcionViewModel = viewModel()
    val encuestaViewModel: EncuestaViewModel = viewModel()

    // Forward navigation slides toward Start and Back slides toward End. Each slide uses a low,
    // bouncy spring combined with a 350 ms fade.
    NavHost(
        navController = navController,
        startDestination = Rutas.LOGIN,
        enterTransition = {
            slideIntoContainer(
                AnimatedContentTransitionScope.SlideDirection.Start,
                spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            ) + fadeIn(tween(350))
        },
        exitTransition = {
            slideOutOfContainer(
                AnimatedContentTransitionScope.SlideDirection.Start,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            ) + fadeOut(tween(350))
        },
        popEnterTransition = {
            slideIntoContainer(
                AnimatedContentTransitionScope.SlideDirection.End,
                spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            ) + fadeIn(tween(350))
        },
        popExitTransition = {
            slideOutOfContainer(
                AnimatedContentTransitionScope.SlideDirection.End,
                spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            ) + fadeOut(tween(350))
        }
    ) { 

        // ── DetalleOrden ──────────────────────────────────────
        composable(
            route = Rutas.DETALLE_ORDEN,
            arguments = listOf(
                navArgument("ordenId")    { type = NavType.StringType },
                navArgument("mesa")       { type = NavType.StringType },
                navArgument("paraLlevar") { type = NavType.IntType; defaultValue = 0 }
            )
        ) { back ->
            val ordenId    = back.arguments?.getString("ordenId") ?: ""
            // A missing argument becomes an empty string instead of null, so the screen always
            // receives non-null text.
            val mesa       = back.arguments?.getString("mesa") ?: ""
            // paraLlevar travels as an Int because the route declares IntType. Only 1 means true,
            // and a missing value falls back to 0, which is false.
            val paraLlevar = (back.arguments?.getInt("paraLlevar") ?: 0) == 1

            DetalleOrdenScreen(
                ordenId     = ordenId,
                mesa        = mesa,
                paraLlevar  = paraLlevar,
                onSeleccionarPlatillos = {
                    navController.navigate(Rutas.seleccionarPlatillos(ordenId, mesa))
                },
                onCerrarOrden = {
                    navController.navigate(Rutas.cerrarOrden(ordenId, mesa))
                },
                onBack      = { navController.popBackStack() },
                onOrdenCancelada = { navController.popBackStack() },
                ordenViewModel = ordenViewModel
            )
        }

        // ── Seleccionar Platillos ─────────────────────────────
        composable(
            route = Rutas.SELECCIONAR_PLATILLOS,
            arguments = listOf(
                navArgument("ordenId") { type = NavType.StringType },
                navArgument("mesa")    { type = NavType.StringType }
            )
        ) { back ->
            val ordenId = back.arguments?.getString("ordenId") ?: ""
            val mesa    = back.arguments?.getString("mesa") ?: ""

            // This route carries no paraLlevar argument, so the flag comes from the shared view
            // model. It is needed to rebuild the DetalleOrden route when returning to it.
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
        composable(
            route = Rutas.CERRAR_ORDEN,
            arguments = listOf(
                navArgument("ordenId") { type = NavType.StringType },
                navArgument("mesa")    { type = NavType.StringType }
            )
        ) { back ->
            val ordenId     = back.arguments?.getString("ordenId") ?: ""
            val mesa        = back.arguments?.getString("mesa") ?: ""
            val meseroAuth  = ordenViewModel.meseroActual.collectAsState().value
            // Because caps is read through the delegate, the confirm lambda sees the capabilities
            // current at tap time, not those from the last recomposition.
            val caps        by suscripcionViewModel.capacidades.collectAsState()

            CerrarOrdenScreen(
                ordenId    = ordenId,
                mesa       = mesa,
                onConfirmar = { oId, m, mid, mnombre ->
                    if (caps.encuestaPostVenta) {
                        // Encuesta disponible → navegar a encuesta
                        navController.navigate(Rutas.encuestaSatisfaccion(oId, m, mid, mnombre)) {
                            // Removing the CerrarOrden entry, inclusively, means Back from the
                            // survey cannot reopen payment for an order that is already closed.
                            popUpTo(Rutas.cerrarOrden(oId, m)) { inclusive = true }
                        }
                    } else {
                        // Sin módulo de encuesta → panel directamente
                        navController.navigate(Rutas.panelMesero(mid, mnombre)) {
                            // This is the same pop as in the survey branch, so the panel never has
                            // the closed order's payment screen beneath it.
                            popUpTo(Rutas.cerrarOrden(oId, m)) { inclusive = true }
                        }
                    }
                },
                onVolver = { navController.popBackStack() },
                ordenViewModel = ordenViewModel
            )
        }

        // ── Encuesta de Satisfacción ──────────────────────────
        composable(
            route = Rutas.ENCUESTA_SATISFACCION,
            arguments = listOf(
                navArgument("ordenId")      { type = NavType.StringType },
                navArgument("mesa")         { type = NavType.StringType },
                navArgument("meseroId")     { type = NavType.StringType },
                navArgument("meseroNombre") { type = NavType.StringType }
            )
        ) { back ->
            val ordenId      = back.arguments?.getString("ordenId") ?: ""
            val mesa         = back.arguments?.getString("mesa") ?: ""
            val meseroId     = back.arguments?.getString("meseroId") ?: ""
            val meseroNombre = back.arguments?.getString("meseroNombre") ?: ""
            EncuestaSatisfaccionScreen(
                ordenId      = ordenId,
                mesa         = mesa,
                meseroId     = meseroId,
                meseroNombre = meseroNombre,
                onSalir      = {
                    navController.navigate(Rutas.panelMesero(meseroId, meseroNombre)) {
                        // The pop uses the route pattern rather than a filled-in route, so any
                        // survey entry is removed. Back from the panel then does not return to the
                        // survey.
                        popUpTo(Rutas.ENCUESTA_SATISFACCION) { inclusive = true }
                    }
                },
                encuestaViewModel = encuestaViewModel
            )
        }

    }
}
