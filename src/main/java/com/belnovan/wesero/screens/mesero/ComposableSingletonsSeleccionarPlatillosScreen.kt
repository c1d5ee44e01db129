/*
 * Supplies fixed slot contents for the dish selection screen: button labels, quantity and remove
 * icons, a notes label and placeholder, a back arrow and a trailing grid spacer. Callers pass
 * these fields as composable content parameters. The receiver type of each lambda decides which
 * slots it fits: RowScope for row-based content such as button content, LazyGridItemScope for one
 * item of a lazy grid, and none for plain slots.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each field holds one composable lambda that captures nothing, so every use shares one instance.
 * Its text, sizes and colors are fixed and cannot vary per call.
 */
object ComposableSingletonsSeleccionarPlatillosScreen {
    @JvmField
val menosIcon: @Composable (() -> Unit) = @Composable {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it. Here 0xFF is the alpha byte, which makes the color fully opaque.
        Icon(Icons.Filled.Remove, null, Modifier.size(16.dp), tint = Color(0xFFFF6B6B))
    }

    @JvmField
val listoPedidoButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Listo", fontWeight = FontWeight.Bold)
    }

    @JvmField
val masIcon: @Composable (() -> Unit) = @Composable {
        // Uses the same 16.dp size as menosIcon so the minus and plus icons line up as a pair,
        // while the green tint sets this one apart from the red minus.
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = Color(0xFF81C784))
    }

    /**
     * Shows the same word as listoPedidoButtonText but adds a light blue tint, so the two slots
     * need separate lambdas.
     */
    @JvmField
val listoTamanosText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Listo", color = Color(0xFF4FC3F7), fontWeight = FontWeight.Bold)
    }

    @JvmField
val espacioFinalItem: @Composable (LazyGridItemScope.() -> Unit) = @Composable {
        // Adds 80dp of empty space after the last item, so the grid can scroll past its final row.
        Spacer(Modifier.height(80.dp))
    }

    /**
     * No tint is passed, so Icon falls back to the current content color of its surroundings.
     */
    @JvmField
val quitarIcon: @Composable (() -> Unit) = @Composable {
        // "Quitar" is the text accessibility services read for this icon.
        Icon(Icons.Filled.Remove, "Quitar", Modifier.size(14.dp))
    }

    @JvmField
val comentariosCocinaText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Comentarios para cocina", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    @JvmField
val volverIcon: @Composable (() -> Unit) = @Composable {
        // The auto-mirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White)
    }

    @JvmField
val editarPedidoButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Edit, null, Modifier.size(18.dp))
        // The button content sets no arrangement, so this spacer alone makes the 8dp gap between
        // icon and label.
        Spacer(Modifier.width(8.dp))
        Text("Editar pedido", fontWeight = FontWeight.Bold)
    }

    @JvmField
val notasLabel: @Composable (() -> Unit) = @Composable {
        Text("Notas", color = Color(0xFF6A8AAA))
    }

    @JvmField
val notasPlaceholder: @Composable (() -> Unit) = @Composable {
        // No color is set, so the text takes the content color that the enclosing text field gives
        // its placeholder.
        Text("Ej: sin cebolla, sin crema, sin picante")
    }

    @JvmField
val revisarPedidoButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Check, null, Modifier.size(18.dp))
        // This gap is 6dp, narrower than the 8dp gap in editarPedidoButtonText.
        Spacer(Modifier.width(6.dp))
        // A letterSpacing of 0.5.sp spreads out the uppercase label.
        Text("REVISAR PEDIDO", fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
    }
}
