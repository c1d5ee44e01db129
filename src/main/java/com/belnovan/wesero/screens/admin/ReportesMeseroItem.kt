/*
 * Shows one waiter's report card, chosen from the list by index; a click passes that waiter's id
 * and name.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belnovan.wesero.viewmodels.EstadisticasMesero

@Composable
internal fun ReportesMeseroItem(
    items: List<EstadisticasMesero>,
    index: Int,
    onVerMesero: (String, String) -> Unit
) {
    val item = items[index]
    // Keyed on the callback and the item, so the click lambda is reused until either one changes.
    val onClick = remember(onVerMesero, item) {
        { onVerMesero(item.mesero.id, item.mesero.nombre) }
    }
    TarjetaMeseroReporte(item, onClick)
}
