package com.belnovan.wesero.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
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

private const val MSJ_LICENCIA_REQUERIDA = "Este restaurante no tiene una licencia Wesero activa. El administrador debe activarla en Administrador \u2192 Mi licencia."

@Composable
fun AppNavigation() {
    val navController   = rememberNavController()
    // viewModel() is called outside NavHost, so it is scoped to the enclosing ViewModelStoreOwner,
    // not a back stack entry. Every destination gets these same instances; creating one inside a
    // destination would give that screen its own copy.
    val meseroVM        : MeseroViewModel        = viewModel()
    val platilloVM      : PlatilloViewModel      = viewModel()
    val ordenVM         : OrdenViewModel         = viewModel()
    val reportesVM      : ReportesViewModel      = viewModel()
    val cocinaVM        : CocinaViewModel        = viewModel()
    val configVM        : ConfigViewModel        = viewModel()
    val menuDigitalVM   : MenuDigitalViewModel   = viewModel()
    val encuestaVM      : EncuestaViewModel      = viewModel()
    val asistenciaVM    : AsistenciaViewModel    = viewModel()
    val suscripcionVM   : SuscripcionViewModel   = viewModel()

    // Pantallas que ocupan toda la pantalla (sin padding de sistema)
    val backStackEntry  = navController.currentBackStackEntryAsState()
    // The route is null until the back stack has an entry. Null counts as not full screen, so the
    // system-bar padding applies.
    val rutaActual      = backStackEntry.value?.destination?.route
    // These strings must match the routes registered in buildNavGraph exactly, or those screens
    // get padded.
    val pantallaCompleta = rutaActual == "carga" ||
            rutaActual == "menu"


    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // "carga" must be a route buildNavGraph registers.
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
            // this is the NavGraphBuilder receiver; buildNavGraph adds the destinations to it.
            buildNavGraph(
                navController, suscripcionVM, configVM, cocinaVM,
                asistenciaVM, menuDigitalVM, reportesVM, meseroVM,
                platilloVM, ordenVM, encuestaVM, this
            )
        }
    }
}
