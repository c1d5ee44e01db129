package com.belnovan.wesero.navigation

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
import androidx.navigation.NavHostController
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.screens.PantallaMenu
import com.belnovan.wesero.screens.VincularDispositivoScreen
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

@Composable
internal fun PantallaCargaRoute(navController: NavHostController) {
    PantallaCargaNav(
        {
            navController.navigate("menu") {
                // Removing "carga" inclusively keeps Back from returning to the loading screen
                // once the menu is shown.
                popUpTo("carga") { inclusive = true }
            }
        }
    )
}

@Composable
internal fun PantallaLoginRoute(
    suscripcionViewModel: SuscripcionViewModel,
    configViewModel: ConfigViewModel,
    navController: NavHostController
) {
    val context = LocalContext.current
    // This cast throws ClassCastException unless the application class is RestauranteApp.
    val app = context.applicationContext as RestauranteApp
    val capacidades by suscripcionViewModel.capacidades.collectAsState()
    // The kitchen button shows in legacy mode or when the subscription enables it from the main
    // menu.
    val cocinaDesdeMenu = capacidades.modoLegadoSinDocumento || capacidades.cocinaBotonMenuPrincipal
    // A non-null message shows the licence dialog; null hides it.
    var mensajeError by remember { mutableStateOf<String?>(null) }
    PantallaMenu(
        onAdmin = { navController.navigate("login_admin") },
        onMesero = {
            if (app.preferences.restauranteId != null) {
                // The licence is checked only on a linked device; an unlinked one goes to linking
                // first, whatever its licence state.
                if (capacidades.licenciaVencida) {
                    mensajeError =
                        "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador → Mi licencia."
                } else {
                    navController.navigate("login_mesero")
                }
            } else {
                navController.navigate("vincular_desde_rol")
            }
        },
        onCocina = {
            if (app.preferences.restauranteId != null) {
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
        mostrarBotonCocina = cocinaDesdeMenu,
        onVincular = { navController.navigate("vincular_dispositivo") },
        onCambiarDispositivo = { app.desvincularyReiniciar(context) },
        configViewModel = configViewModel
    )
    // Both dismissing and OK clear the message, which closes the dialog until another role is
    // refused.
    mensajeError?.let { texto ->
        AlertDialog(
            onDismissRequest = { mensajeError = null },
            confirmButton = { TextButton(onClick = { mensajeError = null }) { Text("OK") } },
            title = { Text("Licencia activa necesaria") },
            text = { Text(texto) }
        )
    }
}

@Composable
internal fun VincularDispositivoRoute(navController: NavHostController) {
    VincularDispositivoScreen(
        onVinculado = { navController.popBackStack() }
    )
}

@Composable
internal fun VincularDesdeRolRoute(navController: NavHostController) {
    // This differs from the plain linking route only by passing abirRolesAlFinal = true.
    VincularDispositivoScreen(
        onVinculado = { navController.popBackStack() },
        abirRolesAlFinal = true
    )
}
