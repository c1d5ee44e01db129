/*
 * Shows a supervisor screen listing the waiters whose records are active, read from the `meseros`
 * state of `MeseroViewModel`. Each recomposition filters and sorts that list, then shows either a
 * placeholder message or a lazy list of `MeseroEncuestaItem` cards. Tapping a card passes that
 * `Mesero` to `onVerEncuestasMesero`, and the back arrow calls `onVolver`, so the caller decides
 * where either action navigates.
 */
package com.belnovan.wesero.screens.personal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.viewmodels.MeseroViewModel

import java.util.Locale

/**
 * Without an explicit `model`, `viewModel()` returns the instance scoped to the nearest
 * ViewModelStoreOwner, so a caller can pass its own instance to share state with other screens.
 */
@Composable
fun SupervisorMonitoreoEncuestasScreen(
    onVerEncuestasMesero: (Mesero) -> Unit,
    onVolver: () -> Unit,
    model: MeseroViewModel = viewModel()
) {
    // Reading through the delegate subscribes this composable, so every new emission recomposes it
    // and reruns the filter and sort below; they are not wrapped in `remember`.
    val meseros by model.meseros.collectAsState()
    // Only active waiters, ordered by name ignoring case
    val meserosActivos = meseros.filter { it.rol == RolPersonal.MESERO && it.activo }
        .sortedBy { it.nombre.lowercase(Locale.ROOT) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onVolver) {
                    Icon(Icons.Default.ArrowBack, "Volver", tint = Color.White)
                }
                // `weight(1f)` gives the title block all the width left after the back button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Encuestas de calidad",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Monitoreo de meseros",
                        color = Color(0xFFCCAAAA),
                        fontSize = 13.sp
                    )
                }
            }

            HorizontalDivider(color = Color(0xFF8B1A1A))

            // This branch covers both an empty source list and a list where every entry was
            // dropped by the role or `activo` filter.
            if (meserosActivos.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No hay meseros activos registrados.",
                        modifier = Modifier.padding(24.dp),
                        color = Color(0xFF8B5A5A),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by `id` keeps each item's identity stable when the sorted list
                    // changes, and two waiters with the same `id` would make the lazy list throw.
                    items(meserosActivos, key = { it.id }) { mesero ->
                        MeseroEncuestaItem(
                            mesero = mesero,
                            onClick = { onVerEncuestasMesero(mesero) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Una fila tocable por mesero: nombre y código.
 */
@Composable
private fun MeseroEncuestaItem(
    mesero: Mesero,
    onClick: () -> Unit
) {
    // Passing `onClick` to `Card` makes the whole card surface the touch target, not only the
    // text.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515))
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The star is decorative, so its description is null and screen readers announce only
            // the name and code.
            Icon(Icons.Filled.Star, contentDescription = null, tint = Color(0xFFFFD700))
            Column {
                Text(mesero.nombre, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("Código: ${mesero.codigo}", color = Color(0xFF9A7070), fontSize = 12.sp)
            }
        }
    }
}
