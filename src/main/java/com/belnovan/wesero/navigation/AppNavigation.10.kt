package com.belnovan.wesero.navigation

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.belnovan.wesero.R
import com.belnovan.wesero.ui.utils.rememberIsLandscape
import com.belnovan.wesero.ui.utils.rememberIsTablet
import kotlinx.coroutines.delay

/** Navegar al panel mesero limpiando el backstack hasta "menu" */
private fun NavHostController.navigateToPanelMesero(nombre: String, pin: String) {
    navigate(Rutas.panelMesero(nombre, pin)) {
        // Keeps "menu" on the stack and drops everything above it, so Back from the panel returns
        // to the menu.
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
    var visible by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        val inicioEspera = System.currentTimeMillis()
        // Esperar a que Firebase restaure la sesión (máx 5s)
        while (FirebaseAuth.getInstance().currentUser == null) {
            // The wait ends after 5000 ms even with no user, so onTerminado may run while
            // currentUser is still null.
            if (System.currentTimeMillis() - inicioEspera >= 5000L) break
            delay(100L)
        }
        // Garantizar mínimo 2500ms de visualización
        val transcurrido = System.currentTimeMillis() - inicioEspera
        if (transcurrido < 2500L) {
            // Tops up to 2500 ms in total. If the session is restored at 800 ms, this waits 1700
            // ms more; after a 5000 ms timeout there is no extra wait.
            delay(2500L - transcurrido)
        }
        visible = false
        // Runs right after the 600 ms fade starts, without waiting for it to finish.
        onTerminado()
    }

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
