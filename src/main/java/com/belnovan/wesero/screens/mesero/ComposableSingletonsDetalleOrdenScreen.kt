/*
 * Holds fixed Compose lambdas for icons, labels, dialog titles and button contents as vals on one
 * object, so each lambda is created once and then reused. None of them reads state or takes
 * parameters, so each one always draws the same thing. The lambdas typed RowScope.() -> Unit can
 * only be invoked inside a Row scope, while the others run in any composable context. Colors are
 * hard-coded ARGB literals, so changing the palette means editing the values here.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contenidos composables sin estado compartidos por la pantalla de detalle de orden
internal object ComposableSingletonsDetalleOrdenScreen {
    /**
     * Carries the content description "Volver", so screen readers announce it, unlike the
     * decorative icons in this object that pass null.
     */
    val volverIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Volver",
            tint = Color.White
        )
    }

    /**
     * The Row sets padding of 8 dp by 3 dp and 4 dp gaps but no background, so any chip look comes
     * from the container it is placed in.
     */
    val paraLlevarLabel: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Description is null because the text beside it already states the meaning.
            Icon(
                Icons.Filled.ShoppingBag, null,
                modifier = Modifier.size(12.dp),
                tint = Color(0xFFFFB300)
            )
            Text(
                "PARA LLEVAR",
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color(0xFFFFB300)
            )
        }
    }

    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 button
     * content; the 6 dp spacer separates the 18 dp icon from the text.
     */
    val agregarButtonText: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Agregar", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Only text with no icon, but still typed RowScope so it fills the same kind of slot as
     * agregarButtonText.
     */
    val cerrarVentaButtonText: @Composable RowScope.() -> Unit = {
        Text("Cerrar venta", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Icon and text share the tint 0xFF81D4FA, so they read as one control.
     */
    val pasarCuentaButtonText: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.SwapHoriz, null,
            modifier = Modifier.size(20.dp), tint = Color(0xFF81D4FA)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Pasar cuenta a otro mesero",
            color = Color(0xFF81D4FA), fontSize = 14.sp, fontWeight = FontWeight.Medium
        )
    }

    /**
     * Its red tint 0xFFFF6B6B and masIcon's green tint set decrease apart from increase at the
     * same 16 dp size.
     */
    val menosIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Remove, "Menos",
            modifier = Modifier.size(16.dp), tint = Color(0xFFFF6B6B)
        )
    }

    val masIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add, "Más", modifier = Modifier.size(16.dp),
            tint = Color(0xFF81C784)
        )
    }

    /**
     * Uses the same 16 dp size as menosIcon and masIcon.
     */
    val eliminarIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete, "Eliminar",
            modifier = Modifier.size(16.dp), tint = Color(0xFF3A5A7A)
        )
    }

    /**
     * At 14 dp it is the smallest icon here.
     */
    val editarNotaIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Edit, "Editar nota",
            modifier = Modifier.size(14.dp), tint = Color(0xFF4FC3F7)
        )
    }

    /**
     * Uses the same red 0xFFFF6B6B as menosIcon.
     */
    val quitarText: @Composable RowScope.() -> Unit = {
        Text("Quitar", color = Color(0xFFFF6B6B))
    }

    val cancelarQuitarText: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = Color(0xFF6A8AAA))
    }

    val quitarPlatilloTitle: @Composable () -> Unit = {
        Text("Quitar platillo", color = Color.White)
    }

    /**
     * Bold weight sets it apart from aceptarText, which uses the same blue without bold.
     */
    val guardarText: @Composable RowScope.() -> Unit = {
        Text("Guardar", color = Color(0xFF4FC3F7), fontWeight = FontWeight.Bold)
    }

    /**
     * This has the same content as cancelarQuitarText but is a separate instance, so either can
     * change without affecting the other.
     */
    val cancelarNotaText: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = Color(0xFF6A8AAA))
    }

    val notaParaCocinaTitle: @Composable () -> Unit = {
        Text("Nota para cocina", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Shows the example text in the gray 0xFF6A8AAA also used by the gray Cancelar labels.
     */
    val notaEjemploLabel: @Composable () -> Unit = {
        Text("Ej: sin cebolla, término medio...", color = Color(0xFF6A8AAA))
    }

    val aceptarText: @Composable RowScope.() -> Unit = {
        Text("Aceptar", color = Color(0xFF4FC3F7))
    }

    /**
     * Works together with traspasoFallidoText as the title and body of the same failure message.
     */
    val traspasoFallidoTitle: @Composable () -> Unit = {
        Text("No se pudo pasar la cuenta", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val traspasoFallidoText: @Composable () -> Unit = {
        Text(
            "Verifica tu conexión o que la cuenta siga abierta e intenta de nuevo.",
            color = Color(0xFFB0D4F1)
        )
    }

    val pasarCuentaTitle: @Composable () -> Unit = {
        Text("Pasar cuenta a otro mesero", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Draws nothing, so it can fill a required composable slot that should stay empty.
     */
    val emptyContent: @Composable () -> Unit = {}

    /**
     * Unlike cancelarQuitarText and cancelarNotaText, this Cancelar label uses blue 0xFF4FC3F7
     * rather than gray.
     */
    val cancelarTraspasoText: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = Color(0xFF4FC3F7))
    }
}
