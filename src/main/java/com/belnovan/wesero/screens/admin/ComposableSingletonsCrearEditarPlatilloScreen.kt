/*
 * Holds fixed composable lambdas for the dish create/edit screen: a back icon, button labels, a
 * dialog title, field labels and dollar-sign prefixes. Each is a val on one object, so callers
 * reuse the same lambda instance rather than building a new one. None of them holds state or
 * depends on call order; they are passed as slot content to other composables.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lambdas composables reutilizadas por la pantalla de crear/editar platillo.
 */
internal object ComposableSingletonsCrearEditarPlatilloScreen {

    /**
     * The contentDescription is the text that accessibility services read for this icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
    }

    /**
     * The RowScope receiver lets this be passed straight in as a Material3 Button content lambda,
     * since that content runs in a RowScope.
     */
    val addButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Añadir", fontWeight = FontWeight.Bold)
    }

    val addSizeTitle: @Composable () -> Unit = {
        Text("Agregar tamaño", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * RowScope receiver again, so it fits TextButton content.
     */
    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = Color(0xFFCCAAAA))
    }

    val addTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Agregar", color = Color(0xFFFFD700), fontWeight = FontWeight.Bold)
    }

    val addSizeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Agregar tamaño", tint = Color(0xFFFFD700), modifier = Modifier.size(20.dp))
    }

    /**
     * Renders exactly the same as dollarSignSecondary; the two are separate values with identical
     * output.
     */
    val dollarSignPrimary: @Composable () -> Unit = {
        Text("$", color = Color(0xFFFFD700), fontWeight = FontWeight.Bold)
    }

    val deleteSizeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Eliminar tamaño", tint = Color(0xFF9A7070), modifier = Modifier.size(16.dp))
    }

    val nameLabel: @Composable () -> Unit = {
        Text("Nombre", color = Color(0xFFFFCCCC))
    }

    val categoryLabel: @Composable () -> Unit = {
        Text("Categoría", color = Color(0xFFFFCCCC))
    }

    val dollarSignSecondary: @Composable () -> Unit = {
        Text("$", color = Color(0xFFFFD700), fontWeight = FontWeight.Bold)
    }

    /**
     * The trailing asterisk is only label text; nothing here enforces that the field is filled in.
     */
    val sizeNameLabel: @Composable () -> Unit = {
        Text("Nombre del tamaño *", color = Color(0xFFFFCCCC))
    }

    val sizePriceLabel: @Composable () -> Unit = {
        Text("Precio de este tamaño *", color = Color(0xFFFFCCCC))
    }
}
