/*
 * Keeps the attendance screen's fixed content pieces as lambdas built once with the object: a back
 * icon, a lazy-list spacer, button content, an empty-day message and a closing note. Their
 * receiver types bind each to one kind of slot: LazyItemScope for list items, RowScope for row
 * content, and plain composable slots for the rest.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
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
 * Composable lambdas used by ControlAsistenciaScreen.kt.
 */
internal object ComposableSingletonsControlAsistenciaScreen {
    internal val controlBackIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White) }

    /**
     * Being a LazyItemScope lambda, this is emitted as one list item that adds only 88.dp of blank
     * height, for example after the last row.
     */
    internal val spacerForFab: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(88.dp))
    }

    /**
     * The RowScope receiver lays these out horizontally: the scanner icon, an 8.dp gap, then the
     * bold "Escanear" label.
     */
    internal val fabContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Escanear", fontWeight = FontWeight.Bold)
    }

    /**
     * Centered text with 20.dp of padding on every side, shown as a message for a day that has no
     * marks yet.
     */
    internal val emptyStateText: @Composable () -> Unit = {
        Text(
            "Sin marcas en este día todavía.",
            color     = Color(0xFF7A6060),
            fontSize  = 14.sp,
            textAlign = TextAlign.Center,
            modifier  = Modifier.padding(20.dp)
        )
    }

    /**
     * The 11.sp size and 10.dp by 4.dp padding give this note the same badge-like sizing as the
     * linking screen's active label.
     */
    internal val autoCloseText: @Composable () -> Unit = {
        Text(
            "Cierre automático al terminar el día",
            color    = Color(0xFFFFAB91),
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
