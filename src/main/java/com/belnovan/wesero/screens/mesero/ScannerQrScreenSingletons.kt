/*
 * Defines fixed composable icons and texts as top-level lambda values, so each is created once and
 * can be reused as slot content. They keep no state.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The auto-mirrored arrow flips in right-to-left layouts, so it still points toward "back".
 */
internal val backIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White) }

/**
 * The embedded newline forces a two-line message, and each line is centered.
 */
internal val scanInstructionText: @Composable () -> Unit = {
    Text(
        "Apunta al código QR que\ngenera el administrador",
        Modifier.padding(horizontal = 28.dp, vertical = 14.dp),
        color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center
    )
}

/**
 * The RowScope receiver lets this fill a Material3 button's content slot directly.
 */
internal val grantPermissionText: @Composable RowScope.() -> Unit =
    { Text("DAR PERMISO", color = Color(0xFF0A1A2C), fontWeight = FontWeight.Bold) }

internal val volverTextButtonText: @Composable RowScope.() -> Unit =
    { Text("Volver", color = Color(0xFF4FC3F7)) }
