/*
 * Shows a form for creating a dish, or editing one when platilloId is not empty, and keeps every
 * field of that form in PlatilloViewModel. The screen collects the view model's form, and each
 * edit sends a copy with one field changed to actualizarForm, so each field reads back what the
 * view model holds. Only UI-only values stay local: whether the category menu is open, the
 * new-category text and the size dialog's inputs. One LaunchedEffect loads the chosen dish, or
 * resets the form in create mode. A second reacts to a successful save by clearing the result and
 * calling onGuardado. The private and public helpers further down build section pieces, dialog
 * buttons and field handlers from State and MutableState handles passed in by a caller, and they
 * read and write those handles directly.
 */
package com.belnovan.wesero.screens.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.R
import com.belnovan.wesero.data.CATEGORIAS_PREDEFINIDAS
import com.belnovan.wesero.ui.components.ImagenPlatillo
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.PlatilloViewModel
import com.belnovan.wesero.viewmodels.ResultadoPlatillo
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.res.painterResource
import com.belnovan.wesero.viewmodels.FormPlatillo
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import com.belnovan.wesero.data.entidades.TamanoPlatillo
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults

/**
 * An empty platilloId means create mode. The same value chooses the header title and the save
 * button label, decides whether the load effect fills or resets the form, and is passed unchanged
 * to guardar and ImagenPlatillo. Both view models come from viewModel(), so without explicit
 * arguments they are the instances scoped to the current ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrearEditarPlatilloScreen(
    platilloId: String = "",
    onGuardado: () -> Unit,
    onBack: () -> Unit,
    viewModel: PlatilloViewModel = viewModel(),
    configViewModel: ConfigViewModel = viewModel(),
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // This is a snapshot of the view model's form taken at recomposition. Every handler below
    // builds its update with form.copy(...) from this snapshot.
    val form by viewModel.form.collectAsState()
    val resultado by viewModel.resultado.collectAsState()
    val cargandoImg by viewModel.cargandoImagen.collectAsState()
    // The dish list is used only to find the dish being edited, both in the load effect's key and
    // in its body.
    val platillos by viewModel.platillos.collectAsState()
    // These extra categories come from configuration and are merged with the predefined ones into
    // the dropdown list below.
    val categoriasAdicionales by configViewModel.categoriasAdicionales.collectAsState()

    // This is local to the screen and only controls whether the category menu is open.
    var dropdownExpanded by remember { mutableStateOf(false) }
    // This holds the text of the "new category" field. The Agregar button clears it after it
    // copies the value into the form and the configuration.
    var categoriaCustom by remember { mutableStateOf("") }
    // The list is rebuilt when the extra categories or the form's category change. It joins the
    // predefined and extra entries, adds the current category if it matches none of them, removes
    // exact duplicates and sorts ignoring case. Example: base ["Tacos", "Bebidas"] and category "
    // postres " give actual "postres", which is not found, so the result is ["Bebidas", "postres",
    // "Tacos"].
    val categorias = remember(categoriasAdicionales, form.categoria) {
        val base = CATEGORIAS_PREDEFINIDAS + categoriasAdicionales
        val actual = form.categoria.trim()
        // The match ignores case, so a category typed as "TACOS" does not add a second "Tacos"
        // entry. distinct() compares exactly, so base entries that differ only in case both
        // remain.
        if (actual.isBlank() || base.any { it.equals(actual, ignoreCase = true) }) {
            base.distinct()
        } else {
            (base + actual).distinct()
        }.sortedBy { it.lowercase() }
    }

    // The dialog's inputs are kept locally and reach the view model's form only on confirm.
    var mostrarDialogoTamano by remember { mutableStateOf(false) }
    var nombreTamano by remember { mutableStateOf("") }
    // The price is kept as text while typing and is parsed only when Agregar is pressed.
    var precioTamano by remember { mutableStateOf("") }
    // Sugerencias rápidas de tamaño
    val sugeridos = listOf("Mini", "Chico", "Mediano", "Grande", "Extra Grande")

    // The dialog is composed only while the flag is true. Dismissing it and pressing Cancelar both
    // clear the two inputs, so the next opening starts empty.
    if (mostrarDialogoTamano) {
        AlertDialog(
            onDismissRequest = {
                mostrarDialogoTamano = false
                nombreTamano = ""
                precioTamano = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val precio = precioTamano.toDoubleOrNull()
                        if (nombreTamano.isNotBlank() && precio != null) {
                            viewModel.actualizarForm(form.copy(tamanos = form.tamanos + TamanoPlatillo(nombreTamano.trim(), precio)))
                            nombreTamano = ""
                            precioTamano = ""
                            mostrarDialogoTamano = false
                        }
                    }
                ) {
                    Text("Agregar", color = Color(0xFFFFD700))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        mostrarDialogoTamano = false
                        nombreTamano = ""
                        precioTamano = ""
                    }
                ) {
                    Text("Cancelar", color = Color(0xFF9A7070))
                }
            },
            title = {
                Text("Agregar tamaño", color = Color.White, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The suggestion chips sit in a scrollable row, so all five fit on narrow
                    // dialogs.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A suggestion is hidden once a size with the same name, ignoring case, is
                        // already in the form. For example, an existing "grande" hides "Grande".
                        // Tapping a chip only fills the name field and does not add the size.
                        sugeridos
                            .filter { sugerido -> form.tamanos.none { it.nombre.equals(sugerido, ignoreCase = true) } }
                            .forEach { sugerido ->
                                Text(
                                    sugerido,
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    modifier = Modifier
                                        .background(Color(0xFF8B1A1A), RoundedCornerShape(8.dp))
                                        .clickable { nombreTamano = sugerido }
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                )
                            }
                    }
                    // Name input for the new size, using the shared FormField styling.
                    FormField(
                        value = nombreTamano,
                        onValueChange = { nombreTamano = it },
                        label = "Nombre del tamaño",
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    )
                    FormField(
                        value = precioTamano,
                        onValueChange = { precioTamano = it },
                        label = "Precio",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
            },
            containerColor = Color(0xFF2C1010),
        )
    }

    // Selector de imagen
    val pickImagen = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { viewModel.procesarImagenSeleccionada(it) } }

    // Cargar platillo para editar
    LaunchedEffect(platilloId, platillos.any { it.id == platilloId }) {
        // In create mode the form is reset every time this effect runs, so a new-dish screen does
        // not start with data left from an earlier edit. The second key is a Boolean, so later
        // changes to the dish's content in the list do not reload the form once the dish is
        // present.
        if (platilloId.isNotEmpty()) {
            // This runs once per platilloId and again when the platillo first appears in the
            // list, so a list that is still loading fills the form once it arrives.
            val platillo = platillos.firstOrNull { it.id == platilloId }
            if (platillo != null) {
                // The form is only loaded when the id is found. Until then the form keeps whatever
                // it held.
                viewModel.cargarPlatilloParaEditar(platillo)
            }
        } else {
            viewModel.resetearForm()
        }
    }

    // This effect reacts only to Exitoso. Error results are not handled here; they are shown as
    // text above the save button. The result is cleared through the view model before onGuardado
    // runs.
    LaunchedEffect(resultado) {
        if (resultado is ResultadoPlatillo.Exitoso) {
            viewModel.resetearResultado()
            onGuardado()
        }
    }

    // A full-screen gradient box holds everything else.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
    ) {
        // The header sits outside the inner scrolling column, so it stays fixed while the form
        // scrolls.
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back icon has no content description and simply delegates to onBack.
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, null, tint = Color.White)
                }
                // The title is chosen by mode: an empty id means a new dish.
                Text(
                    if (platilloId.isEmpty()) "Nuevo Platillo" else "Editar Platillo",
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }
            // Divider between the fixed header and the scrolling form.
            HorizontalDivider(color = Color(0xFF8B1A1A))

            // verticalScroll is applied before padding, so the 20dp padding scrolls together with
            // the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {

                // ── Icono / Imagen ─────────────────────────────────────────────
                Text(
                    "Imagen del platillo",
                    color = Color(0xFFCCAAAA), fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )

                // Five tiles share the row with equal weight and a 1:1 aspect ratio: four preset
                // icons and the custom photo tile.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Opciones de iconos predefinidos
                    OpcionIcono("pizza",  "Pizza",  R.drawable.pizza,  form, viewModel)
                    // Each tile's tipo string is what gets compared with form.tipoIcono, so these
                    // literals must match the values the view model and ImagenPlatillo expect.
                    OpcionIcono("taco",   "Taco",   R.drawable.taco,   form, viewModel)
                    OpcionIcono("soda",   "Soda",   R.drawable.soda,   form, viewModel)
                    OpcionIcono("agua",   "Agua",   R.drawable.agua,   form, viewModel)

                    // Opción de foto personalizada
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (form.tipoIcono == "custom") Color(0xFF8B1A1A) else Color(0xFF2A1010))
                            .border(
                                2.dp,
                                if (form.tipoIcono == "custom") Color(0xFFFFD700) else Color(0xFF5A3030),
                                RoundedCornerShape(12.dp)
                            )
                            .clickable {
                                // Launching the picker does not change tipoIcono here. The photo
                                // tile shows as selected only after the form's tipoIcono becomes
                                // "custom", which this screen never writes itself.
                                pickImagen.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // While an image is being processed the spinner replaces any previous
                        // photo or placeholder in the tile.
                        if (cargandoImg) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color(0xFFFFD700),
                                strokeWidth = 2.dp,
                            )
                        } else if (form.tipoIcono == "custom" && form.imagenUri != null) {
                            // The custom image is shown only when the type is "custom" and a URI
                            // is present. It also receives the dish id.
                            ImagenPlatillo(
                                tipoIcono   = "custom",
                                imagenUri   = form.imagenUri,
                                platilloId  = platilloId,
                                modifier    = Modifier.fillMaxSize(),
                            )
                        } else {
                            // Placeholder shown when no custom image is set or a preset icon is
                            // selected.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    Icons.Filled.AddAPhoto, null,
                                    modifier = Modifier.size(22.dp),
                                    tint = Color(0xFF9A7070)
                                )
                                Text("Foto", color = Color(0xFF9A7070), fontSize = 10.sp)
                            }
                        }
                    }
                }

                // ── Nombre ────────────────────────────────────────────────────
                FormField(
                    value = form.nombre,
                    onValueChange = { viewModel.actualizarForm(form.copy(nombre = it)) },
                    label = "Nombre del platillo *",
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )

                // ── Descripción ───────────────────────────────────────────────
                FormField(
                    value = form.descripcion,
                    onValueChange = { viewModel.actualizarForm(form.copy(descripcion = it)) },
                    label = "Descripción (opcional)",
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    minLines = 2,
                    maxLines = 3,
                )

                // ── Precio ────────────────────────────────────────────────────
                FormField(
                    value = form.precio,
                    onValueChange = { viewModel.actualizarForm(form.copy(precio = it)) },
                    label = "Precio *",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    leadingIcon = { Text("$", color = Color(0xFFFFD700)) },
                )

                // ── Categoría ─────────────────────────────────────────────────
                ExposedDropdownMenuBox(
                    expanded = dropdownExpanded,
                    onExpandedChange = { dropdownExpanded = it },
                ) {
                    // This field is both editable and the menu anchor. Typing writes straight into
                    // the form's category, and through the remember key above a typed value that
                    // matches no entry joins the dropdown list.
                    OutlinedTextField(
                        value = form.categoria,
                        onValueChange = { viewModel.actualizarForm(form.copy(categoria = it)) },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        label = { Text("Categoría") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = campoColores(),
                    )
                    // The menu lists the computed categories. Picking one replaces the form's
                    // category and closes the menu.
                    ExposedDropdownMenu(
                        expanded = dropdownExpanded,
                        onDismissRequest = { dropdownExpanded = false },
                    ) {
                        categorias.forEach { categoria ->
                            DropdownMenuItem(
                                text = { Text(categoria, color = Color.White) },
                                onClick = {
                                    viewModel.actualizarForm(form.copy(categoria = categoria))
                                    dropdownExpanded = false
                                }
                            )
                        }
                    }
                }

                // Heading for the new-category input below.
                Text(
                    "Nueva categoría (opcional)",
                    color = Color(0xFFCCAAAA),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Row for the new category: an input and the button that adds and selects it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This input only edits local text. Nothing reaches the form until Agregar is
                    // pressed.
                    OutlinedTextField(
                        value = categoriaCustom,
                        onValueChange = { categoriaCustom = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Categoría") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = campoColores(),
                    )
                    // The button is enabled only for non-blank text, so the trimmed value inside
                    // onClick is never empty. It is registered in the configuration and also set
                    // as this dish's category.
                    Button(
                        onClick = {
                            val nueva = categoriaCustom.trim()
                            configViewModel.agregarCategoriaAlMenu(nueva)
                            viewModel.actualizarForm(form.copy(categoria = nueva))
                            categoriaCustom = ""
                        },
                        enabled = categoriaCustom.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF8B1A1A),
                            contentColor = Color(0xFFFFD700),
                        ),
                    ) {
                        Text("Agregar")
                    }
                }
                // Hint explaining that an added category stays available beyond this dish.
                Text(
                    "Quedará en la lista para platillos y menús digitales.",
                    color = Color(0xFF7A5050),
                    fontSize = 11.sp,
                )

                // ── Disponible ────────────────────────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Title and subtitle column for the availability switch.
                    Column {
                        Text("Disponible en el menú", color = Color.White, fontSize = 15.sp)
                        // This subtitle only reflects the switch state; the switch writes
                        // disponible into the form with each change.
                        Text(
                            if (form.disponible) "Los meseros pueden pedirlo" else "No aparece en el menú",
                            color = Color(0xFF9A7070), fontSize = 12.sp
                        )
                    }
                    // Each toggle sends a form copy with only disponible changed.
                    Switch(
                        checked = form.disponible,
                        onCheckedChange = { viewModel.actualizarForm(form.copy(disponible = it)) },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = Color(0xFF81C784),
                            uncheckedTrackColor = Color(0xFF5A3030),
                        )
                    )
                }

                // ── Tamaños ──────────────────────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Header row with the size count and the button that opens the size dialog.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text(
                                "Tamaños disponibles",
                                color = Color(0xFFCCAAAA), fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                            )
                            // With no sizes the text says the single price applies. Otherwise it
                            // shows the count, for example 2 sizes give "2 tamaño(s)
                            // configurado(s)".
                            Text(
                                if (form.tamanos.isEmpty()) "Sin tamaños (precio único)" else "${form.tamanos.size} tamaño(s) configurado(s)",
                                color = Color(0xFF7A5050),
                                fontSize = 12.sp,
                            )
                        }
                        // This only raises the dialog flag. The dialog near the top of the
                        // function does the adding.
                        IconButton(
                            onClick = { mostrarDialogoTamano = true },
                            modifier = Modifier
                                .size(36.dp)
                                .background(Color(0xFF3A1515), RoundedCornerShape(8.dp)),
                        ) {
                            // Only this icon in the header row has a content description.
                            Icon(Icons.Filled.Add, "Agregar tamaño", tint = Color(0xFFFFD700))
                        }
                    }

                    if (form.tamanos.isNotEmpty()) {
                        // Removal works by position, so of two sizes with the same name only the
                        // tapped one goes.
                        form.tamanos.forEachIndexed { index, tamano ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(0xFF2A1010), RoundedCornerShape(10.dp))
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    tamano.nombre,
                                    modifier = Modifier.weight(1f),
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // "%.2f".format uses the default locale, so 35.5 shows as "$35.50"
                                // with the device's decimal separator.
                                Text("$${"%.2f".format(tamano.precio)}", color = Color(0xFFFFD700), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                IconButton(onClick = { viewModel.actualizarForm(form.copy(tamanos = form.tamanos.filterIndexed { i, _ -> i != index })) }, modifier = Modifier.size(28.dp)) {
                                    Icon(Icons.Filled.Close, null, tint = Color(0xFF9A7070))
                                }
                            }
                        }
                    }
                }

                // resultado is a delegated local, which Kotlin cannot smart cast, hence the
                // explicit cast on the next line.
                if (resultado is ResultadoPlatillo.Error) {
                    Text(
                        (resultado as ResultadoPlatillo.Error).mensaje,
                        color = Color(0xFFFF6B6B),
                        fontSize = 13.sp,
                    )
                }

                // ── Botón Guardar ────────────────────────────────────────────
                Button(
                    onClick = {
                        keyboard?.hide()
                        viewModel.guardar(platilloId)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFD700),
                        contentColor = Color(0xFF2C0A0A),
                    ),
                ) {
                    // Saving is never disabled here. guardar(platilloId) runs after hiding the
                    // keyboard, and its outcome comes back only through resultado.
                    Text(
                        if (platilloId.isEmpty()) "Crear Platillo" else "Guardar Cambios",
                        fontWeight = FontWeight.Bold,
                    )
                }

                // Bottom spacing so the save button is not flush with the scroll end.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

}

// Selectable icon tile; choosing it sets the icon type on the form and clears the custom image.
@Composable
private fun RowScope.OpcionIcono(tipo: String, etiqueta: String, icono: Int, platillo: FormPlatillo, model: PlatilloViewModel) {
    // Selection is a plain string comparison with the form's tipoIcono.
    val seleccionado = platillo.tipoIcono == tipo
    Box(
        modifier = Modifier
            .weight(1f)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (seleccionado) Color(0xFF8B1A1A) else Color(0xFF2A1010))
            .border(2.dp, if (seleccionado) Color(0xFFFFD700) else Color(0xFF5A3030), RoundedCornerShape(12.dp))
            .clickable {
                // Clearing imagenUri drops any custom photo. The photo tile then falls back to its
                // placeholder, since it needs both "custom" and a non-null URI.
                model.actualizarForm(platillo.copy(tipoIcono = tipo, imagenUri = null))
            },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // icono must be a drawable resource id, because painterResource loads it directly.
            Image(painter = painterResource(icono), contentDescription = etiqueta, modifier = Modifier.size(32.dp))
            Text(etiqueta, color = if (seleccionado) Color(0xFFFFD700) else Color(0xFF9A7070), fontSize = 10.sp)
        }
    }
}

/**
 * All plain text inputs share this wrapper for full width, rounded shape, label styling and
 * colors. Without arguments it shows one line.
 */
@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    leadingIcon: (@Composable () -> Unit)? = null,
    minLines: Int = 1,
    maxLines: Int = 1
) {
    // minLines and maxLines pass straight through; the description field uses 2 and 3.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, color = Color(0xFFFFCCCC)) },
        leadingIcon = leadingIcon,
        keyboardOptions = keyboardOptions,
        maxLines = maxLines,
        minLines = minLines,
        shape = RoundedCornerShape(12.dp),
        colors = campoColores()
    )
}

/**
 * This is composable because OutlinedTextFieldDefaults.colors reads theme values. The fields on
 * this screen and in the sections below share it.
 */
@Composable
private fun campoColores(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color(0xFFFFD700),
    focusedBorderColor = Color(0xFFFFD700),
    unfocusedBorderColor = Color(0xFFFFCCCC),
)

/**
 * LimeColor and DarkBg are used by the section composables and the save button below.
 */
private val LimeColor = Color(0xFFC6FF00)
private val DarkBg = Color(0xFF1A0A0A)

/**
 * Small bold section heading used above each card.
 */
@Composable
private fun AdminLabel(texto: String) {
    Text(texto, color = Color(0xFFCCAAAA), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/**
 * Card wrapper whose content runs in ColumnScope with 14dp padding.
 */
@Composable
private fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515)),
    ) {
        Column(modifier = Modifier.padding(14.dp), content = content)
    }
}

/**
 * This category section takes State and MutableState handles instead of values, so the caller owns
 * the menu and text state and this function writes back into them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SeccionCategoriaDropdown(
    model: PlatilloViewModel,
    configModel: ConfigViewModel,
    formState: State<FormPlatillo>,
    categorias: List<String>,
    menuExpandedState: MutableState<Boolean>,
    categoriaNuevaState: MutableState<String>,
    colores: TextFieldColors,
) {
    // form is a read-only view of the caller's state. menuExpanded and categoriaNueva are
    // delegated vars, so assigning them updates the caller's MutableState.
    val form by formState
    var menuExpanded by menuExpandedState
    var categoriaNueva by categoriaNuevaState

    // Heading above the category card.
    AdminLabel("CATEGORÍA")
    Spacer(modifier = Modifier.height(6.dp))

    AdminCard {
        // Same anchor-plus-menu arrangement as the main screen, with a trailing arrow that follows
        // menuExpanded.
        ExposedDropdownMenuBox(
            expanded = menuExpanded,
            onExpandedChange = { menuExpanded = it },
        ) {
            // Typing here sets the category directly, just like choosing an entry.
            OutlinedTextField(
                value = form.categoria,
                onValueChange = { model.actualizarForm(form.copy(categoria = it)) },
                label = { Text("Elige o crea una categoría", color = Color.Gray) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpanded) },
                colors = colores,
                shape = RoundedCornerShape(12.dp),
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(),
            )
            // The menu has its own background and closes after a pick.
            ExposedDropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                modifier = Modifier.background(Color(0xFF3A1515)),
            ) {
                categorias.forEach { cat ->
                    DropdownMenuItem(
                        text = { Text(cat, color = Color.White) },
                        onClick = {
                            model.actualizarForm(form.copy(categoria = cat))
                            menuExpanded = false
                        },
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Row for adding a new category with an input and an add button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = categoriaNueva,
                onValueChange = { categoriaNueva = it },
                label = { Text("Nueva categoría", color = Color.Gray, fontSize = 11.sp) },
                colors = colores,
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(modifier = Modifier.width(8.dp))
            IconButton(onClick = {
                // Adds the typed category to the menu and selects it for this dish
                val nombre = categoriaNueva.trim()
                if (nombre.isNotBlank()) {
                    // Only reached for non-blank input. "  Postres " is stored and selected as
                    // "Postres", and the input is then emptied.
                    configModel.agregarCategoriaAlMenu(nombre)
                    model.actualizarForm(form.copy(categoria = nombre))
                    categoriaNueva = ""
                }
            }) {
                // This icon has no content description and uses LimeColor.
                Icon(Icons.Default.Add, null, tint = LimeColor)
            }
        }
    }
}

/**
 * State section: a single switch bound to the form's disponible flag.
 */
@Composable
private fun SeccionActivo(model: PlatilloViewModel, formState: State<FormPlatillo>) {
    val form by formState
    AdminLabel("ESTADO")
    Spacer(modifier = Modifier.height(6.dp))
    AdminCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each toggle sends a form copy with only disponible changed.
            Switch(
                checked = form.disponible,
                onCheckedChange = { model.actualizarForm(form.copy(disponible = it)) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = DarkBg,
                    checkedTrackColor = LimeColor,
                ),
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The caption and its color both follow disponible.
            Text(
                if (form.disponible) "Visible en la carta" else "No aparece en la carta",
                color = if (form.disponible) Color.White else Color.Gray,
                fontSize = 13.sp,
            )
        }
    }
}

// ── Sección Tamaños ──────────────────────────────────────────────────
@Composable
private fun SeccionTamanos(
    model: PlatilloViewModel,
    formState: State<FormPlatillo>,
    dialogoVisibleState: MutableState<Boolean>,
) {
    // Reads the caller's form state; deleting a row writes a filtered copy.
    val form by formState
    AdminLabel("TAMAÑOS Y PRECIOS")
    Spacer(modifier = Modifier.height(6.dp))
    AdminCard {
        // With an empty list a note says the base price will be used.
        if (form.tamanos.isEmpty()) {
            Text(
                "  Sin tamaños — se usará el precio base",
                color = Color.Gray, fontSize = 12.sp,
            )
        } else {
            // The chip lowercases the name for display only. The stored name is unchanged.
            form.tamanos.forEachIndexed { i, t ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = LimeColor.copy(alpha = 0.1f),
                    ) {
                        Text(
                            text = t.nombre.lowercase(),
                            color = LimeColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The raw Double is printed, so 20.0 shows as "+$ 20.0", unlike the
                    // two-decimal format on the main screen.
                    Text("+$ ${t.precio}", color = Color.White, fontSize = 12.sp)
                    Spacer(modifier = Modifier.weight(1f))
                    IconButton(
                        onClick = {
                            model.actualizarForm(
                                form.copy(tamanos = form.tamanos.filterIndexed { index, _ -> index != i })
                            )
                        },
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(Icons.Default.Close, null, tint = Color.Gray, modifier = Modifier.size(14.dp))
                    }
                }
                // Dividers go only between rows, so 3 sizes give 2 dividers.
                if (i < form.tamanos.lastIndex) {
                    HorizontalDivider(color = Color.White.copy(alpha = 0.05f))
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // This only sets the caller's dialog flag. Showing the dialog is left to whoever owns that
        // flag.
        OutlinedButton(
            onClick = { dialogoVisibleState.value = true },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = LimeColor),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Agregar tamaño", fontSize = 12.sp)
        }
    }
}

// ── Botón Guardar ────────────────────────────────────────────────────
@Composable
private fun BotonGuardarPlatillo(
    model: PlatilloViewModel,
    platilloId: String,
    keyboardController: SoftwareKeyboardController?,
    esPermitido: Boolean,
    cargando: Boolean,
) {
    // Enabled only when esPermitido is true and cargando is false. The label switches between
    // create and update using the same empty-id rule as the screen.
    Button(
        onClick = {
            keyboardController?.hide()
            model.guardar(platilloId)
        },
        enabled = esPermitido && !cargando,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LimeColor,
            contentColor = DarkBg,
            disabledContainerColor = LimeColor.copy(alpha = 0.3f),
        ),
    ) {
        Text(
            if (platilloId.isEmpty()) "GUARDAR PLATILLO" else "ACTUALIZAR PLATILLO",
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            fontSize = 15.sp,
        )
    }
}

/**
 * mostrarTamano and the functions after it are plain reads and writes of a State or MutableState
 * value. Non-composable click handlers use them to work on state owned by a caller.
 */
private fun mostrarTamano(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the visibility flag passed in.
 */
private fun setMostrarTamano(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * Returns the current text of a caller-owned field.
 */
private fun textoValue(state: MutableState<String>): String {
    return state.value
}

/**
 * Reads the new-size visibility flag.
 */
private fun mostrarNuevoTamano(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the new-size visibility flag.
 */
private fun setMostrarNuevoTamano(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * Public accessor for the size-name text, used by CamposYTamanos and BotonAgregarTamano.
 */
fun nombreValue(state: MutableState<String>): String {
    return state.value
}

/**
 * Returns the size-price text, which is parsed only by BotonAgregarTamano.
 */
private fun precioValue(state: MutableState<String>): String {
    return state.value
}

/**
 * Replaces the size-name text.
 */
private fun setNombre(state: MutableState<String>, texto: String) {
    state.value = texto
}

/**
 * Replaces the size-price text.
 */
private fun setPrecio(state: MutableState<String>, texto: String) {
    state.value = texto
}

/**
 * Reads the form at call time. Inside a click handler this gives the latest form, not the one
 * captured when the lambda was composed, so recent edits to other fields are kept.
 */
private fun formularioActual(state: State<FormPlatillo>): FormPlatillo {
    return state.value
}

// Closes the new-size dialog and clears its inputs
fun cerrarNuevoTamano(mostrarNuevo: MutableState<Boolean>, nombre: MutableState<String>, precio: MutableState<String>) {
    setMostrarNuevoTamano(mostrarNuevo, false)
    setNombre(nombre, "")
    setPrecio(precio, "")
}

/**
 * Size-dialog body: suggestion buttons that fill the name, then name and price inputs. All values
 * live in the MutableState handles passed in.
 */
@Composable
fun CamposYTamanos(
    formState: State<FormPlatillo>,
    tamanosSugeridos: List<String>,
    nombre: MutableState<String>,
    precio: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Tamaños sugeridos:", color = Color(0xFFCCAAAA), fontSize = 12.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each item gets its index and looks up its own label from the list, so the index is
            // always in range.
            itemsIndexed(tamanosSugeridos) { i, _ -> TamanoSugerido(tamanosSugeridos, i, formState, nombre) }
        }
        // The name input reads and writes through the helpers above.
        OutlinedTextField(
            value = nombreValue(nombre),
            onValueChange = { setNombre(nombre, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { EtiquetaNombre() },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = campoColores()
        )
        // The "$" prefix is drawn inside the field and is not part of the stored text.
        OutlinedTextField(
            value = precioValue(precio),
            onValueChange = { setPrecio(precio, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { EtiquetaPrecio() },
            prefix = { PrefijoPrecio() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = campoColores()
        )
    }
}

/**
 * Tapping a suggestion only overwrites the name text. It does not add a size.
 */
@Composable
fun TamanoSugerido(
    tamanosSugeridos: List<String>,
    index: Int,
    formState: State<FormPlatillo>,
    nombre: MutableState<String>
) {
    val sugerido = tamanosSugeridos[index]
    TextButton(onClick = { setNombre(nombre, sugerido) }) { Text(sugerido) }
}

@Composable
fun BotonAgregarTamano(
    model: PlatilloViewModel,
    nombre: MutableState<String>,
    precio: MutableState<String>,
    formState: State<FormPlatillo>,
    mostrarNuevo: MutableState<Boolean>
) {
    // Stricter than the screen's own dialog: a comma counts as the decimal point and the price
    // must be above zero. "12,5" becomes 12.5 and is accepted, while "0" or "abc" are rejected and
    // leave the dialog open with its inputs.
    TextButton(onClick = {
        val t = nombreValue(nombre).trim()
        // Accepts a comma as the decimal separator
        val p = precioValue(precio).replace(",", ".").toDoubleOrNull()
        if (t.isNotBlank() && p != null && p > 0.0) {
            // The form is read at click time, and the new size is appended to the current list.
            model.actualizarForm(formularioActual(formState).copy(tamanos = formularioActual(formState).tamanos + TamanoPlatillo(t, p)))
            // The dialog closes and the inputs clear only after a valid size has been added.
            setMostrarNuevoTamano(mostrarNuevo, false); setNombre(nombre, ""); setPrecio(precio, "")
        }
    }) { TextoAgregar() }
}

@Composable
fun BotonCancelarTamano(
    mostrarNuevo: MutableState<Boolean>,
    nombre: MutableState<String>,
    precio: MutableState<String>
) {
    // Cancel closes the dialog and clears the inputs without touching the form.
    TextButton(onClick = {
        setMostrarNuevoTamano(mostrarNuevo, false); setNombre(nombre, ""); setPrecio(precio, "")
    }) { TextoCancelar() }
}

/**
 * A null URI, returned when the picker is closed without a choice, is ignored.
 */
fun alSeleccionarImagen(model: PlatilloViewModel, uri: Uri?) {
    if (uri != null) {
        model.procesarImagenSeleccionada(uri)
    }
}

/**
 * The request limits the picker to images.
 */
fun abrirSelectorImagen(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

// Each of the three updates below replaces one text field of the form
fun alCambiarNombre(model: PlatilloViewModel, state: State<FormPlatillo>, texto: String) {
    // Reads the form at call time, so fields edited since composition are not overwritten.
    model.actualizarForm(formularioActual(state).copy(nombre = texto))
}

fun alCambiarDescripcion(model: PlatilloViewModel, state: State<FormPlatillo>, texto: String) {
    model.actualizarForm(formularioActual(state).copy(descripcion = texto))
}

/**
 * The price is stored as raw text; this function does no parsing.
 */
fun alCambiarPrecio(model: PlatilloViewModel, state: State<FormPlatillo>, texto: String) {
    model.actualizarForm(formularioActual(state).copy(precio = texto))
}

/**
 * Simply forwards to setMostrarTamano.
 */
fun alCambiarMostrarTamano(state: MutableState<Boolean>, visible: Boolean) {
    setMostrarTamano(state, visible)
}

/**
 * Fixed Spanish label for the name input in CamposYTamanos.
 */
@Composable
private fun EtiquetaNombre() {
    Text("Nombre del tamaño")
}

/**
 * Label for the price input in CamposYTamanos.
 */
@Composable
private fun EtiquetaPrecio() {
    Text("Precio")
}

/**
 * Prefix drawn inside the price input.
 */
@Composable
private fun PrefijoPrecio() {
    Text("$")
}

/**
 * Label for BotonAgregarTamano.
 */
@Composable
private fun TextoAgregar() {
    Text("Agregar")
}

/**
 * Label for BotonCancelarTamano.
 */
@Composable
private fun TextoCancelar() {
    Text("Cancelar")
}
