/*
 * Renders an admin screen that lists today's attendance records from AsistenciaViewModel as one
 * card per person. ControlAsistenciaScreen collects the day's records and the staff list as state.
 * It groups the records by personalId, orders each group by time and orders the people by name.
 * Each group goes to TarjetaPersonalAsistencia, whose horizontal pager shows one page per record
 * through EtapaRegistroPager, or one placeholder page from EtapaVaciaPager when the list is empty.
 * The screen writes no data itself: going back and scanning are handed to the two callbacks, and
 * new records arrive only through the view model's flows.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.viewmodels.AsistenciaViewModel

@Composable
fun ControlAsistenciaScreen(
    onEscanearRegistro: () -> Unit,
    onVolver: () -> Unit,
    vm: AsistenciaViewModel = viewModel()
) {
    // collectAsState recomposes the screen whenever the view model emits a new list, and the
    // remember blocks below are keyed on these values, so they recompute only when a new list
    // arrives.
    val registros by vm.registrosDelDia.collectAsState()
    val meseros by vm.meseros.collectAsState()
    // Read once per composition as a plain property rather than collected state, so it only
    // refreshes when something else triggers recomposition.
    val diaLabel = vm.diaLocalHoy

    // Id-to-staff lookup, rebuilt only when the staff list changes; with duplicate ids the last
    // entry wins. A record whose personalId has no match gets a null here, and its card then shows
    // no role line.
    val meserosPorId = remember(meseros) { meseros.associateBy { it.id } }

    // Registros del día agrupados por persona (ordenados por hora) y las personas por nombre
    val personas = remember(registros) {
        // groupBy only produces non-empty lists, so the first() calls below and in the items block
        // cannot throw.
        registros
            .groupBy { it.personalId }
            .map { (id, lista) ->
                val ordenado = lista.sortedBy { it.marcaEnMillis }
                // The displayed name comes from the earliest record of the group. For example, a
                // group with an entry at 09:00 named "A" and a break at 13:00 with a blank name
                // shows "A". If the earliest name is blank, a dash is shown instead.
                val nombre = ordenado.first().personalNombre.ifBlank { "—" }
                // Holds the id, the display name and the time-ordered records. The id is the
                // LazyColumn key below, and groupBy guarantees that key is unique per group.
                Triple(id, nombre, ordenado)
            }
            .sortedBy { it.second.lowercase() }
    }

    // A Box is used so that the floating scan button can overlay the bottom-end corner of the list
    // instead of taking layout space.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))
                )
            )
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onVolver) {
                    Icon(Icons.Filled.ArrowBack, "Volver")
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Control de asistencia",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Día $diaLabel · desliza cada tarjeta para ver las etapas",
                        color = Color(0xFFCCAAAA),
                        fontSize = 13.sp
                    )
                }
            }
            HorizontalDivider(color = Color(0xFF8B1A1A))

            Text(
                "Entrada, salidas y regresos de descanso (varios por día), y salida final. Los días anteriores con jornada abierta se cierran al abrir esta pantalla.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = Color(0xFF9A7070),
                fontSize = 12.sp
            )

            // This empty state takes the remaining height through weight, so the message is
            // centred under the header.
            if (personas.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Aún no hay registros hoy.\nUsa «Escanear» para el primer registro.",
                        color = Color(0xFF7A5050),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keying by personalId keeps each card's remembered pager position with its
                    // person when the alphabetical order shifts, for example when a new person is
                    // inserted above.
                    items(
                        items = personas,
                        key = { it.first }
                    ) { (_, nombre, etapas) ->
                        val mesero = meserosPorId[etapas.first().personalId]
                        TarjetaPersonalAsistencia(
                            nombre = nombre,
                            mesero = mesero,
                            etapas = etapas
                        )
                    }
                    // The trailing 88dp spacer lets the last card scroll clear of the floating
                    // button.
                    item { Spacer(Modifier.height(88.dp)) }
                }
            }
        }

        // This button only calls onEscanearRegistro. Any record created afterwards reaches this
        // screen through registrosDelDia.
        ExtendedFloatingActionButton(
            onClick = onEscanearRegistro,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(24.dp),
            containerColor = Color(0xFFFFD700),
            contentColor = Color(0xFF2C0A0A)
        ) {
            Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
            Text("Escanear", fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
internal fun TarjetaPersonalAsistencia(
    nombre: String,
    mesero: Mesero?,
    etapas: List<RegistroAsistencia>
) {
    // At least one page is required so that an empty list still shows the EtapaVaciaPager
    // placeholder. For example, 0 records give 1 page and 3 records give 3 pages.
    val paginaCount = etapas.size.coerceAtLeast(1)
    // The pageCount lambda reads paginaCount each time it is called, so the pager follows a
    // growing record list while keeping its remembered current page.
    val pagerState = rememberPagerState(pageCount = { paginaCount })

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2A1212)),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        nombre,
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The role line appears only when the staff lookup found a match.
                    if (mesero != null) {
                        Text(
                            mesero.rol.etiquetaMostrar(),
                            color = Color(0xFF8AC4E8),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                // The count is pluralised by hand: 1 gives "1 etapa", while 0 or 3 give "0 etapas"
                // or "3 etapas".
                Text(
                    "${etapas.size} etapa${if (etapas.size == 1) "" else "s"}",
                    color = Color(0xFFFFD700),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            HorizontalDivider(color = Color(0xFF4A2020))

            // Page indices map one-to-one onto indices in etapas, and page + 1 supplies the
            // 1-based number shown on each page.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp),
                pageSpacing = 12.dp
            ) { page ->
                if (etapas.isEmpty()) {
                    // The screen above never passes an empty list, but this internal function can
                    // be called with one. In that case the single page forced by coerceAtLeast is
                    // rendered here.
                    EtapaVaciaPager()
                } else {
                    EtapaRegistroPager(
                        numero = page + 1,
                        total = etapas.size,
                        registro = etapas[page]
                    )
                }
            }

            // Dots are shown only for two or more records; one dot is drawn per record, matching
            // the page count.
            if (etapas.size > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    repeat(etapas.size) { index ->
                        val activo = pagerState.currentPage == index
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 3.dp)
                                .size(if (activo) 8.dp else 6.dp)
                                .background(
                                    if (activo) Color(0xFFFFD700) else Color(0xFF5A3030),
                                    shape = CircleShape
                                )
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun EtapaVaciaPager() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF1A0A0A)
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Sin marcación", color = Color(0xFF9A7070))
            Spacer(Modifier.height(8.dp))
            Text(
                "Aún no hay registros de asistencia hoy para esta persona.",
                color = Color(0xFF33363D),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun EtapaRegistroPager(
    numero: Int,
    total: Int,
    registro: RegistroAsistencia
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF1E0E0E)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Etapa $numero de $total",
                color = Color(0xFF9A7070),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color(0xFF66BB6A)
            )
            Text(
                AsistenciaViewModel.formatoHora(registro.marcaEnMillis),
                color = Color(0xFFFFD700),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            // The record type supplies its own display text through etiqueta().
            Text(
                registro.tipo.etiqueta(),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // An automatically closed record shows this badge instead of the registering user,
            // even if a name is stored.
            if (registro.esCierreAutomatico) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF3E2723)
                ) {
                    Text(
                        "Cierre automático",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color(0xFFFFD54F),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else if (registro.registradoPorNombre.isNotBlank()) {
                // The registering user's name is shown only when it is not blank, and the role is
                // appended in parentheses only when it is also not blank. For example, name N and
                // role R give "Registró: N (R)", and a blank role gives "Registró: N".
                Text(
                    "Registró: ${registro.registradoPorNombre}" +
                        if (registro.registradoPorRol.isNotBlank()) " (${registro.registradoPorRol})" else "",
                    color = Color(0xFF7A8A8A),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
