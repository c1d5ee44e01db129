/*
 * Holds the fixed pieces of the logout dialog as composable lambdas inside a singleton object.
 * Each lambda is created once, so the same instance can be passed into dialog and button slots on
 * every recomposition. None of them reads state, so each one renders the same way on every call.
 */
package com.belnovan.wesero.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPantallaMenu {

    // Contenido del botón "Salir" del diálogo de cierre de sesión
    internal val salirButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "Salir",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons. This plain text
     * keeps the default button color, unlike the error-colored Salir text above.
     */
    internal val cancelarText: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val cerrarSesionTitle: @Composable () -> Unit = {
        Text("Cerrar sesi\u00f3n", fontWeight = FontWeight.Bold)
    }

    /**
     * The tint is fixed to white whatever the theme is. The contentDescription repeats the title
     * text so screen readers announce it.
     */
    internal val cerrarSesionIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ExitToApp,
            contentDescription = "Cerrar sesi\u00f3n",
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }
}
