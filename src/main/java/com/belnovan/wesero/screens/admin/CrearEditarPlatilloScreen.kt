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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrearEditarPlatilloScreen(
    platilloId: String = "",
    onGuardado: () -> Unit,
    onVolver: () -> Unit,
    viewModel: PlatilloViewModel = viewModel(),
    configViewModel: ConfigViewModel = viewModel(),
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val form by viewModel.form.collectAsState()
    val resultado by viewModel.resultado.collectAsState()
    val cargandoImg by viewModel.cargandoImagen.collectAsState()
    val platillos by viewModel.platillos.collectAsState()
    val categoriasAdicionales by configViewModel.categoriasAdicionales.collectAsState()

    // These values use remember rather than rememberSaveable, so the open menu and the unsaved
    // new-category text are lost if the activity is recreated.
    var dropdownExpanded by remember { mutableStateOf(false) }
    var categoriaCustom by remember { mutableStateOf("") }
    // This is recomputed only when the extra categories or the current categoria change. A
    // categoria that is typed but not listed is added trimmed, so the dropdown always shows it.
    // For example, base ["Tacos", "Bebidas"] with categoria " postres " gives ["Bebidas",
    // "postres", "Tacos"]. The presence check ignores case but distinct() does not, so "Bebidas"
    // and "bebidas" both stay if both are in base. Sorting uses the lowercased text, so case does
    // not affect the order.
    val categorias = remember(categoriasAdicionales, form.categoria) {
        val base = CATEGORIAS_PREDEFINIDAS + categoriasAdicionales
        val actual = form.categoria.trim()
        if (actual.isBlank() || base.any { it.equals(actual, ignoreCase = true) }) {
            base.distinct()
        } else {
            (base + actual).distinct()
        }.sortedBy { it.lowercase() }
    }

    // The dialog's inputs are kept locally and reach the view model only through agregarTamano on
    // confirm.
    var mostrarDialogoTamano by remember { mutableStateOf(false) }
    var nombreTamano by remember { mutableStateOf("") }
    var precioTamano by remember { mutableStateOf("") }
    // Sugerencias rápidas de tamaño
    val sugeridos = listOf("Mini", "Chico", "Mediano", "Grande", "Extra Grande")

    // Every way of closing the dialog clears both fields, so the next open starts empty.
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
                            // The blank check runs on the untrimmed text, so after trim() the
                            // stored name is still non-empty.
                            viewModel.agregarTamano(nombreTamano.trim(), precio)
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
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Suggestions that match an existing size name, ignoring case, are hidden.
                        // Once "Chico" is added its chip disappears. Tapping a chip only fills the
                        // name field; the price still has to be typed and confirmed.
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
    ) { uri -> uri?.let { viewModel.seleccionarImagen(it) } }

    // Cargar platillo para editar
    LaunchedEffect(platilloId) {
        // An empty id means create mode. The form is reset so values left from an earlier edit do
        // not carry over.
        if (platilloId.isNotEmpty()) {
            // This runs once per platilloId and looks the id up in the list as it is at that
            // moment. If no platillo with that id is in the list yet, the form is left as it was
            // and nothing reloads it when the list changes, because platillos is not a key.
            val platillo = platillos.firstOrNull { it.id == platilloId }
            if (platillo != null) {
                viewModel.cargarPlatilloParaEditar(platillo)
            }
        } else {
            viewModel.resetearForm()
        }
    }

    // The result is cleared before onGuardado so the state no longer holds Exitoso. Otherwise a
    // later composition collecting the same state would see it again and call onGuardado a second
    // time.
    LaunchedEffect(resultado) {
        if (resultado is ResultadoPlatillo.Exitoso) {
            viewModel.resetearResultado()
            onGuardado()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onVolver) {
                    Icon(Icons.Filled.ArrowBack, null, tint = Color.White)
                }
                // The same empty-id test as the load effect decides between create and edit
                // wording here and on the save button.
                Text(
                    if (platilloId.isEmpty()) "Nuevo Platillo" else "Editar Platillo",
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider(color = Color(0xFF8B1A1A))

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

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Opciones de iconos predefinidos
                    OpcionIcono("pizza",  "Pizza",  R.drawable.pizza,  form, viewModel)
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
                                // ImageOnly restricts the picker to images. If the user cancels,
                                // the callback receives null and is ignored, so tipoIcono and the
                                // current image are kept.
                                pickImagen.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // While an image is loading the spinner replaces the preview, even if a
                        // previous custom image is set.
                        if (cargandoImg) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color(0xFFFFD700),
                                strokeWidth = 2.dp,
                            )
                        } else if (form.tipoIcono == "custom" && form.imagenUri != null) {
                            // The preview is shown only when the custom icon is selected and a URI
                            // exists. Otherwise the "Foto" placeholder is drawn.
                            ImagenPlatillo(
                                tipoIcono   = "custom",
                                imagenUri   = form.imagenUri,
                                platilloId  = platilloId,
                                modifier    = Modifier.fillMaxSize(),
                            )
                        } else {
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
                    onValueChange = { viewModel.actualizarNombre(it) },
                    label = "Nombre del platillo *",
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )

                // ── Descripción ───────────────────────────────────────────────
                FormField(
                    value = form.descripcion,
                    onValueChange = { viewModel.actualizarDescripcion(it) },
                    label = "Descripción (opcional)",
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    minLines = 2,
                    maxLines = 3,
                )

                // ── Precio ────────────────────────────────────────────────────
                FormField(
                    value = form.precio,
                    onValueChange = { viewModel.actualizarPrecio(it) },
                    label = "Precio *",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    leadingIcon = { Text("$", color = Color(0xFFFFD700)) },
                )

                // ── Categoría ─────────────────────────────────────────────────
                ExposedDropdownMenuBox(
                    expanded = dropdownExpanded,
                    onExpandedChange = { dropdownExpanded = it },
                ) {
                    // Free text is accepted and written straight into categoria. The menu below
                    // only offers shortcuts, and a typed value not in the list is added to it by
                    // the categorias computation.
                    OutlinedTextField(
                        value = form.categoria,
                        onValueChange = { viewModel.actualizarCategoria(it) },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        label = { Text("Categoría") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = campoColores(),
                    )
                    ExposedDropdownMenu(
                        expanded = dropdownExpanded,
                        onDismissRequest = { dropdownExpanded = false },
                    ) {
                        categorias.forEach { categoria ->
                            DropdownMenuItem(
                                text = { Text(categoria, color = Color.White) },
                                onClick = {
                                    viewModel.actualizarCategoria(categoria)
                                    dropdownExpanded = false
                                }
                            )
                        }
                    }
                }

                Text(
                    "Nueva categoría (opcional)",
                    color = Color(0xFFCCAAAA),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = categoriaCustom,
                        onValueChange = { categoriaCustom = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Categoría") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = campoColores(),
                    )
                    // The button is enabled only for non-blank input, so the trimmed value passed
                    // on is never empty. The category is added to the shared list first and then
                    // selected. That updates categoriasAdicionales and the dropdown list together.
                    Button(
                        onClick = {
                            val nueva = categoriaCustom.trim()
                            configViewModel.agregarCategoria(nueva)
                            viewModel.actualizarCategoria(nueva)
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
                    Column {
                        Text("Disponible en el menú", color = Color.White, fontSize = 15.sp)
                        // This subtitle only reflects the switch state; the switch calls
                        // actualizarDisponible with each change.
                        Text(
                            if (form.disponible) "Los meseros pueden pedirlo" else "No aparece en el menú",
                            color = Color(0xFF9A7070), fontSize = 12.sp
                        )
                    }
                    Switch(
                        checked = form.disponible,
                        onCheckedChange = { viewModel.actualizarDisponible(it) },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = Color(0xFF81C784),
                            uncheckedTrackColor = Color(0xFF5A3030),
                        )
                    )
                }

                // ── Tamaños ──────────────────────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
                            // An empty size list means the dish is sold at the single price
                            // entered above.
                            Text(
                                if (form.tamanos.isEmpty()) "Sin tamaños (precio único)" else "${form.tamanos.size} tamaño(s) configurado(s)",
                                color = Color(0xFF7A5050),
                                fontSize = 12.sp,
                            )
                        }
                        IconButton(
                            onClick = { mostrarDialogoTamano = true },
                            modifier = Modifier
                                .size(36.dp)
                                .background(Color(0xFF3A1515), RoundedCornerShape(8.dp)),
                        ) {
                            Icon(Icons.Filled.Add, null, tint = Color(0xFFFFD700))
                        }
                    }

                    if (form.tamanos.isNotEmpty()) {
                        // Deletion is by position. The index is the row's place in the list at the
                        // time this composition ran.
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
                                // String.format uses the default locale, so 12.5 shows as
                                // "$12.50", or "$12,50" where the decimal separator is a comma.
                                Text("$${"%.2f".format(tamano.precio)}", color = Color(0xFFFFD700), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                IconButton(onClick = { viewModel.eliminarTamano(index) }, modifier = Modifier.size(28.dp)) {
                                    Icon(Icons.Filled.Close, null, tint = Color(0xFF9A7070))
                                }
                            }
                        }
                    }
                }

                // resultado is a delegated property, so Kotlin cannot smart-cast it after the
                // is-check; hence the explicit cast below.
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
                    // This label follows the same rule: an empty platilloId means a new dish,
                    // otherwise the existing one is updated.
                    Text(
                        if (platilloId.isEmpty()) "Crear Platillo" else "Guardar Cambios",
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

}
