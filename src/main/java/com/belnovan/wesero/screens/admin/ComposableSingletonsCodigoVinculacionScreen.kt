/*
 * Keeps the linking screen's back icon, retry label and active badge as shared lambdas built once
 * with the object. Each has the receiver that its slot requires, so they can be passed directly
 * where that slot expects content.
 */
package com.belnovan.wesero.screens.admin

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas used by CodigoVinculacionScreen.kt.
 */
internal object ComposableSingletonsCodigoVinculacionScreen {
    /**
     * A null description means screen readers skip this icon, so the clickable element around it
     * must carry the meaning.
     */
    internal val codigoBackIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) }

    /**
     * The RowScope receiver means this can only fill a Row-based slot, such as a button's content.
     */
    internal val codigoRetryText: @Composable RowScope.() -> Unit =
        { Text("Reintentar", color = Color(0xFFFFD700)) }

    /**
     * The padding sits on the Text itself, so the 10.dp by 4.dp inset stays inside any background
     * or border that its caller draws around it.
     */
    internal val codigoActiveLabel: @Composable () -> Unit = {
        Text(
            text       = "✓ Activo en Firestore",
            color      = Color(0xFF90EE90),
            fontSize   = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier   = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
