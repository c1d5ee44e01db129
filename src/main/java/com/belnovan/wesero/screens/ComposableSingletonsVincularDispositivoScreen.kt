/*
 * Keeps the static icons and labels of the device-linking screen as composable lambdas in one
 * object, so each is created once and can be reused as slot content across recompositions. The
 * entries with a RowScope receiver fit the content slots of Material3 buttons, while the plain
 * ones fit icon, label or title slots. None of them reads state, so each one draws the same thing
 * on every call.
 */
package com.belnovan.wesero.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsVincularDispositivoScreen {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts. Unlike the two 16dp icons below, this
     * icon carries a description for screen readers.
     */
    internal val volverIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = Color.White
        )
    }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     */
    internal val escanearQrIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * This icon has the same 16dp size and null description as escanearQrIcon, so the two render
     * at matching scale.
     */
    internal val ingresarCodigoIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Pin,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    // Texto de ayuda del campo de código
    internal val codigoLabel: @Composable () -> Unit = {
        Text(
            "C\u00f3digo (ej. AB3X7K)",
            color = Color(0xFFCCBBFF).copy(alpha = 0.8f)
        )
    }

    /**
     * At 15sp and bold, this label is larger than the 13sp error-state labels further down.
     */
    internal val vincularButtonText: @Composable RowScope.() -> Unit = {
        Text("VINCULAR", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This text uses the same color as volverSinPermisoText.
     */
    internal val intentarDeNuevoText: @Composable RowScope.() -> Unit = {
        Text("Intentar de nuevo", color = Color(0xFFFFD700))
    }

    /**
     * This text is smaller at 13sp and uses its own color, unlike the other Volver text in
     * volverSinPermisoText.
     */
    internal val volverErrorText: @Composable RowScope.() -> Unit = {
        Text("Volver", color = Color(0xFFFFCCCC), fontSize = 13.sp)
    }

    /**
     * This text shares its 13sp size with volverErrorText.
     */
    internal val reintentarButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "Reintentar",
            color = Color(0xFF1A0A0A),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This text uses the same dark color and bold weight as reintentarButtonText.
     */
    internal val darPermisoButtonText: @Composable RowScope.() -> Unit = {
        Text("DAR PERMISO", color = Color(0xFF1A0A0A), fontWeight = FontWeight.Bold)
    }

    /**
     * This text keeps the default size, unlike volverErrorText.
     */
    internal val volverSinPermisoText: @Composable RowScope.() -> Unit = {
        Text("Volver", color = Color(0xFFFFD700))
    }
}
