package com.belnovan.wesero.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.screens.admin.CodigoVinculacionScreen
import com.belnovan.wesero.screens.admin.LoginAdminScreen
import com.belnovan.wesero.screens.cocina.LoginCocinaScreen
import com.belnovan.wesero.screens.cocina.PantallaCocinaScreen
import com.belnovan.wesero.viewmodels.CocinaViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

@Composable
fun codigoVinculacionDestination(controller: NavHostController, @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    CodigoVinculacionScreen(onBack)
}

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

    // Keyed on capacidades so the lambda reads the current licence state. Keying on the controller
    // alone would keep an outdated licenciaVencida.
    val onLogin: () -> Unit = remember(capacidades, controller) {
        {
            if (capacidades.licenciaVencida) {
                mensajeLicencia =
                    "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador → Mi licencia."
            } else {
                // Removing "login_cocina" inclusively means back from the kitchen screen skips the
                // login and goes to whatever lay below it.
                controller.navigate("pantalla_cocina") {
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

    // The dialog shows only while a message is set. Both dismissal paths clear it, which hides the
    // dialog on the next recomposition.
    mensajeLicencia?.let { mensaje ->
        val onDismiss = remember { { mensajeLicencia = null } }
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

@Composable
fun pantallaCocinaDestination(
    suscripcionVm: SuscripcionViewModel,
    controller: NavHostController,
    cocinaVm: CocinaViewModel,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val capacidades by suscripcionVm.capacidades.collectAsState()

    // Reruns whenever the expired flag changes. If the licence lapses while this screen is open,
    // it returns to the kitchen login and clears everything above "menu", keeping "menu" itself.
    androidx.compose.runtime.LaunchedEffect(capacidades.licenciaVencida) {
        if (capacidades.licenciaVencida) {
            controller.navigate("login_cocina") {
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
    val superDesdeLogin = capacidades.supervisorDesdeLoginAdmin

    // Non-inclusive popUpTo leaves "menu" beneath the admin panel, so back from the panel returns
    // there rather than to this login.
    val onAdmin = remember(controller) {
        { controller.navigate("panel_admin") { popUpTo("menu") } }
    }
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    val onEmail = remember(controller) { { controller.navigate("login_email") } }
    val onSupervisor = remember(app, controller) {
        {
            // A supervisor login needs a linked restaurant, so with no stored restaurant id the
            // user is sent to linking first.
            if (app.preferences.getRestauranteId() != null) {
                controller.navigate("login_supervisor")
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
    )
}
