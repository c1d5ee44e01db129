/*
 * Manages the digital menus: a list of saved menus, a dialog that shows a menu's QR code and link,
 * a confirmation dialog for deleting one, and a panel for building a new menu from a name, a set
 * of categories and a layout. Menus, dishes and the last save result come as StateFlows from
 * MenuDigitalViewModel, and the local flag mostrarCrear switches the body between the creation
 * panel and the list. A Guardado result closes the panel and is reset, while an Error result shows
 * its message inside the panel. TarjetaMenuDigital and TarjetaLayout draw single rows for the menu
 * list and the layout picker.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.data.CATEGORIAS_PREDEFINIDAS
import com.belnovan.wesero.data.entidades.LAYOUTS_DISPONIBLES
import com.belnovan.wesero.data.entidades.LayoutMenuInfo
import com.belnovan.wesero.data.entidades.MenuDigital
import com.belnovan.wesero.utils.QrUtils
import com.belnovan.wesero.viewmodels.MenuDigitalViewModel
import com.belnovan.wesero.viewmodels.ResultadoMenuDigital

/**
 * Menús digitales: lista de menús con su QR, y panel para crear uno eligiendo diseño y categorías.
 */
@Composable
fun GestionMenuDigitalScreen(
    onBack: () -> Unit,
    viewModel: MenuDigitalViewModel = viewModel()
) {
    val menus by viewModel.menus.collectAsState()
    val platillos by viewModel.platillos.collectAsState()
    val resultado by viewModel.resultado.collectAsState()
    // Held as MutableState objects instead of `by` delegates so the same holders can be passed to
    // ItemsMenuDigitalContent; a non-null value in either one makes its dialog appear on the next
    // composition.
    val menuQrVisible = remember { mutableStateOf<MenuDigital?>(null) }
    val menuAEliminar = remember { mutableStateOf<MenuDigital?>(null) }
    var mostrarCrear by remember { mutableStateOf(false) }

    // Runs again each time resultado changes. After a Guardado it hides the panel and resets the
    // result, so a later save that yields Guardado again is a fresh change for this effect rather
    // than an equal value the StateFlow would not re-emit.
    LaunchedEffect(resultado) {
        if (resultado is ResultadoMenuDigital.Guardado) {
            mostrarCrear = false
            viewModel.resetearResultado()
        }
    }

    // The QR dialog exists only while a menu is selected; dismissing it or pressing the close
    // button clears the selection and removes the dialog.
    menuQrVisible.value?.let { menu ->
        val url = viewModel.urlMenuDigital(menu.id, menu.layoutId)
        // The bitmap is generated once per distinct URL and reused on recomposition; choosing
        // another menu gives a new URL and therefore a new bitmap.
        val qr = remember(url) { QrUtils.generarQrBitmap(url, 420) }
        AlertDialog(
            onDismissRequest = { menuQrVisible.value = null },
            confirmButton = {
                TextButton(onClick = { menuQrVisible.value = null }, content = closeButtonText)
            },
            title = menuQrTitle,
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(menu.nombre, color = Color(0xFFFFD700), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Surface(
                        modifier = Modifier.size(220.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White
                    ) {
                        Image(
                            bitmap = qr.asImageBitmap(),
                            contentDescription = "QR del menú ${menu.nombre}",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(10.dp)
                        )
                    }
                    // The raw URL is printed under the code so it can be read or typed by hand.
                    Text(url, color = Color(0xFFCCAAAA), fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            },
            containerColor = Color(0xFF2C1515)
        )
    }

    // Confirming deletes by menu id first and then clears the selection; dismissing or cancelling
    // only clears it, so nothing is deleted.
    menuAEliminar.value?.let { menu ->
        AlertDialog(
            onDismissRequest = { menuAEliminar.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.eliminarMenu(menu.id)
                        menuAEliminar.value = null
                    },
                    content = deleteButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { menuAEliminar.value = null }, content = cancelButtonText)
            },
            title = deleteMenuTitle,
            text = { Text("¿Eliminar el menú \"${menu.nombre}\"? Su QR dejará de funcionar.", color = Color(0xFFCCAAAA)) },
            containerColor = Color(0xFF2C1515)
        )
    }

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
                // While the creation panel is open, back closes the panel instead of leaving the
                // screen.
                IconButton(onClick = { if (mostrarCrear) mostrarCrear = false else onBack() }, content = backIcon)
                Text(
                    if (mostrarCrear) "Nuevo menú digital" else "Menús Digitales",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The add button is hidden during creation, so the panel cannot be opened a second
                // time from here.
                if (!mostrarCrear) {
                    IconButton(onClick = { mostrarCrear = true }, content = addMenuIcon)
                }
            }
            HorizontalDivider(color = Color(0xFF8B1A1A))

            // Exactly one body is shown: the panel when creating, otherwise an empty-state message
            // when there are no menus, otherwise the list.
            if (mostrarCrear) {
                // Offered categories are the predefined ones plus every category used by a dish,
                // with exact duplicates removed and the result sorted with
                // CaseInsensitiveComparator, recomputed only when platillos changes; e.g.
                // predefined ["Bebidas","Postres"] and dish categories ["Tacos","Bebidas"] yield
                // three entries. The error passed in is non-null only while resultado is an Error.
                CrearMenuPanel(
                    categoriasDisponibles = remember(platillos) {
                        (CATEGORIAS_PREDEFINIDAS + platillos.map { it.categoria }).distinct().sortedWith(CaseInsensitiveComparator())
                    },
                    error = (resultado as? ResultadoMenuDigital.Error)?.mensaje,
                    onCancelar = { mostrarCrear = false },
                    onCrear = { viewModel.guardarMenu(it) }
                )
            } else if (menus.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Sin menús digitales.\nToca + para crear uno.",
                        color = Color(0xFF8B5A5A),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                val contenido = ItemsMenuDigitalContent(menus, menuQrVisible, menuAEliminar)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys are menu ids, so ids must be unique within the list; the row for each
                    // index is produced by ItemsMenuDigitalContent.
                    items(menus.size, key = { menus[it].id }) { index -> contenido.invoke(this, index) }
                }
            }
        }
    }
}

/**
 * Keeps the form state locally with remember, so closing the panel drops it and reopening starts
 * with an empty name, no categories and the first layout. No MenuDigital is built until the create
 * button is pressed, and saving is left to onCrear.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CrearMenuPanel(
    categoriasDisponibles: List<String>,
    error: String?,
    onCancelar: () -> Unit,
    onCrear: (MenuDigital) -> Unit
) {
    var nombre by remember { mutableStateOf("") }
    // Requires LAYOUTS_DISPONIBLES to be non-empty, because first() throws on an empty list; the
    // state object is shared with ItemsLayoutContent, which renders the choices.
    val layoutSeleccionado = remember { mutableStateOf(LAYOUTS_DISPONIBLES.first().id) }
    var categorias by remember { mutableStateOf(emptyList<String>()) }
    val contenidoLayout = ItemsLayoutContent(LAYOUTS_DISPONIBLES, layoutSeleccionado)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            OutlinedTextField(
                value = nombre,
                onValueChange = { nombre = it },
                modifier = Modifier.fillMaxWidth(),
                label = menuNameLabel,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color(0xFFFFD700),
                    focusedBorderColor = Color(0xFFFFD700),
                    unfocusedBorderColor = Color(0xFFFFCCCC)
                )
            )
        }
        item { Text("Categorías del menú", color = Color(0xFFCCAAAA), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                categoriasDisponibles.forEach { categoria ->
                    val elegida = categoria in categorias
                    FilterChip(
                        selected = elegida,
                        onClick = { categorias = if (elegida) categorias - categoria else categorias + categoria },
                        label = { Text(categoria) },
                        colors = FilterChipDefaults.filterChipColors(
                            labelColor = Color(0xFFCCAAAA),
                            selectedContainerColor = Color(0xFF8B1A1A),
                            selectedLabelColor = Color(0xFFFFD700)
                        )
                    )
                }
            }
        }
        item { Text("Diseño", color = Color(0xFFCCAAAA), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        // Layout rows are rendered by index through contenidoLayout, and the element itself is not
        // used here.
        itemsIndexed(LAYOUTS_DISPONIBLES) { index, _ -> contenidoLayout.invoke(this, index) }
        // The error row appears only when a message is passed in.
        if (error != null) {
            item { Text(error, color = Color(0xFFFF6B6B), fontSize = 13.sp) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = onCancelar,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFCCAAAA)),
                    content = cancelOutlinedButtonText
                )
                // Enabled only for a non-blank name, and the name is trimmed before saving, e.g. "
                // Cena  " becomes "Cena". An empty category selection is still accepted.
                Button(
                    onClick = {
                        onCrear(MenuDigital(nombre = nombre.trim(), layoutId = layoutSeleccionado.value, categorias = categorias))
                    },
                    enabled = nombre.isNotBlank(),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFD700),
                        contentColor = Color(0xFF2C0A0A)
                    ),
                    content = createMenuButtonText
                )
            }
        }
    }
}

@Composable
internal fun TarjetaMenuDigital(menu: MenuDigital, onQr: () -> Unit, onEliminar: () -> Unit) {
    // A menu whose layoutId matches no known layout still renders, with a fallback emoji and an
    // empty layout-name line.
    val layout = LAYOUTS_DISPONIBLES.firstOrNull { it.id == menu.layoutId }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(layout?.emoji ?: "🍽️", fontSize = 26.sp)
            Column(modifier = Modifier.weight(1f)) {
                Text(menu.nombre, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(layout?.nombre ?: "", color = Color(0xFFFFD700), fontSize = 12.sp)
                // Categories are joined with " · ", so an empty list yields an empty line.
                Text(menu.categorias.joinToString(" · "), color = Color(0xFF9A7070), fontSize = 12.sp)
            }
            // Neither button acts here; both forward to callbacks supplied by the caller.
            IconButton(onClick = onQr, content = qrIcon)
            IconButton(onClick = onEliminar, content = deleteIcon)
        }
    }
}

@Composable
internal fun TarjetaLayout(layout: LayoutMenuInfo, seleccionado: Boolean, onClick: () -> Unit) {
    // The card takes its colors from the layout's own colorPrimario and colorSecundario, and the
    // whole card is clickable.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(layout.colorPrimario)),
        border = if (seleccionado) BorderStroke(3.dp, Color(0xFFFFD700)) else null
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(layout.emoji, fontSize = 24.sp)
            Column(modifier = Modifier.weight(1f)) {
                Text(layout.nombre, color = Color(layout.colorSecundario), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(layout.descripcion, color = Color(layout.colorSecundario).copy(alpha = 0.8f), fontSize = 12.sp)
            }
            // The selected layout gets both a gold border and a check mark; the others get
            // neither.
            if (seleccionado) {
                Text("✓", color = Color(0xFFFFD700), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
