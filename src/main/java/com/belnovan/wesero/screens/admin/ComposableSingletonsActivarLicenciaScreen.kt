/*
 * Holds composable lambdas as stored values of a singleton object, so each is created once when
 * the object is first accessed and every caller shares that same instance.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Composable lambdas used by ActivarLicenciaScreen.kt.
 */
internal object ComposableSingletonsActivarLicenciaScreen {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Volver" is the text
     * accessibility services announce for it.
     */
    internal val activarLicenciaBackIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color(0xFFFFD700)) }

    internal val activarLicenciaKeyLabel: @Composable () -> Unit = { Text("Clave de licencia") }

    /**
     * A null contentDescription keeps this key icon out of accessibility announcements, so only
     * the label describes the field.
     */
    internal val activarLicenciaKeyIcon: @Composable () -> Unit = {
        Icon(
            imageVector        = Icons.Filled.VpnKey,
            contentDescription = null,
            tint               = Color(0xFFFFD700)
        )
    }
}
