/*
 * Holds fixed Compose content for the screen that uses it: icons, button labels, a dialog title
 * and a list spacer, each stored as a lambda value in a singleton object. None of the lambdas
 * capture outside state, so callers can pass the same instances to component slots on every
 * recomposition.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every member is a read-only val, so each lambda is built once when the object initializes and is
 * then shared by all callers.
 */
internal object ComposableSingletonsGestionPlatillosScreen {
    /**
     * The explicit white tint overrides the surrounding content color that Icon would otherwise
     * use.
     */
    val volverIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
                tint = Color.White,
            )
        }

    /**
     * No tint is passed, so this icon takes the content color supplied by its container.
     */
    val agregarPlatilloIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "Agregar platillo",
            )
        }

    /**
     * The LazyItemScope receiver lets this be passed as item content in a lazy list, where it
     * draws only 80 dp of blank height.
     */
    val spacerForFab: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(80.dp))
        }

    /**
     * The RowScope receiver matches Material3 button content slots, such as TextButton's content
     * parameter.
     */
    val cancelarText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar",
                color = Color(0xFFFFD700),
            )
        }

    /**
     * This uses the same color value as eliminarIcon, so the delete label and the delete icon
     * appear in one color.
     */
    val eliminarText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Eliminar",
                color = Color(0xFFFF6B6B),
            )
        }

    val eliminarPlatilloTitle: @Composable () -> Unit = {
            Text(
                text = "Eliminar platillo",
                color = Color.White,
            )
        }

    /**
     * The edit and delete icons are both fixed at 18 dp, which is smaller than the 24 dp Material
     * icon default.
     */
    val editarIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "Editar",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF4FC3F7),
            )
        }

    val eliminarIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Eliminar",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFFF6B6B),
            )
        }
}
