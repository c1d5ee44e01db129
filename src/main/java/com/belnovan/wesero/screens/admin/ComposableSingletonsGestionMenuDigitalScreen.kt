/*
 * Holds fixed composable lambdas for the labels, dialog titles and icons of an admin digital-menu
 * screen, for passing into other composables' content slots. Lambdas typed with a RowScope
 * receiver fit row-scoped slots such as button content; the plain ones fit title, label and icon
 * slots. Each is a top-level val, so it is built once, and the lambdas share no state.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means this can only be invoked from a row context, such as a button's
 * content slot, not as a plain title.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Eliminar", color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold)
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Color(0xFFCCAAAA))
}

internal val deleteMenuTitle: @Composable () -> Unit = { Text("Eliminar menú", color = Color.White) }

internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Cerrar", color = Color(0xFFFFD700), fontWeight = FontWeight.Bold)
}

internal val menuQrTitle: @Composable () -> Unit = {
    Text("QR del Menú", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * With a null contentDescription, accessibility services get no label from this icon itself.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        tint = Color.White
    )
}

internal val addMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = "Nuevo menú", tint = Color(0xFFFFD700))
}

/**
 * Drawn at 26.dp; the delete icon below uses 22.dp, so the two differ in size.
 */
internal val qrIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.QrCode,
        contentDescription = "Ver QR",
        modifier = Modifier.size(26.dp),
        tint = Color(0xFFFFD700)
    )
}

internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        contentDescription = "Eliminar",
        modifier = Modifier.size(22.dp),
        tint = Color(0xFF7A3030)
    )
}

internal val menuNameLabel: @Composable () -> Unit = {
    Text("Nombre del menú *", color = Color(0xFFFFCCCC))
}

/**
 * No color is set, so the text takes the color supplied by the enclosing component.
 */
internal val cancelOutlinedButtonText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

internal val createMenuButtonText: @Composable RowScope.() -> Unit = {
    Text("CREAR MENÚ", fontWeight = FontWeight.Bold)
}
