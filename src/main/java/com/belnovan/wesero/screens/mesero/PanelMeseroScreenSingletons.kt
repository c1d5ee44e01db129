/*
 * Defines composable icons and text labels as top-level lambda values, so each is created once and
 * the same instance can be handed to any composable slot that takes content. They keep no state
 * and need no call order; colors, sizes and strings are fixed inside each lambda.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DinnerDining
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val dinnerDiningIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.DinnerDining, null, Modifier.size(40.dp), tint = Color(0xFF4FC3F7))
}

internal val pedidoListoText: @Composable () -> Unit =
    { Text("¡Pedido listo! 🍽️", color = Color.White, fontWeight = FontWeight.Bold) }

/**
 * The RowScope receiver matches the content slot type of Material3 buttons, so this can be passed
 * straight to one.
 */
internal val entendidoButtonText: @Composable RowScope.() -> Unit =
    { Text("ENTENDIDO", fontWeight = FontWeight.Bold) }

internal val exitIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.ExitToApp, "Salir", tint = Color(0xFF4FC3F7)) }

internal val newNoteIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Add, "Nueva nota", Modifier.size(28.dp)) }

/**
 * The color is passed by position as Text's third parameter. The padding adds space around the
 * small bold text.
 */
internal val llevarLabel: @Composable () -> Unit = {
    Text(
        "LLEVAR",
        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        Color(0xFFFFB300),
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

internal val verLabel: @Composable () -> Unit =
    { Text("VER", Modifier.padding(horizontal = 12.dp, vertical = 6.dp), Color(0xFF4FC3F7), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
