/*
 * Holds the confirm and cancel labels for desde and hasta as shared composable lambdas, each built
 * once and reused. They take a RowScope receiver, so they fit a button's content slot.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsReportesFiltrosBar {
    /**
     * Each desde value matches its hasta twin, so a text or color change must be made in both.
     */
    val desdeListoText: @Composable RowScope.() -> Unit = { Text(text = "Listo", color = Color(0xFFFFD700)) }
    val desdeCancelarText: @Composable RowScope.() -> Unit = { Text(text = "Cancelar", color = Color(0xFF9A7070)) }
    val hastaListoText: @Composable RowScope.() -> Unit = { Text(text = "Listo", color = Color(0xFFFFD700)) }
    val hastaCancelarText: @Composable RowScope.() -> Unit = { Text(text = "Cancelar", color = Color(0xFF9A7070)) }
}
