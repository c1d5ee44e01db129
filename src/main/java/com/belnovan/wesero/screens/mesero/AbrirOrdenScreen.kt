/*
 * Compose form where a waiter opens a new order, either at a table or for takeaway. The form
 * values live in remembered local state. Both the Done key on the notes field and the main button
 * call abrir, which checks the name and then asks the view model to open the order. The screen
 * then watches the view model's nuevaOrdenId: once it holds an id, the screen resets it and passes
 * the id to onOrdenAbierta. campoColoresAzul gives the three text fields a shared colour scheme.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.viewmodels.OrdenViewModel

/**
 * meseroId is only passed through to abrirNuevaNota, onOrdenAbierta receives the id the view model
 * publishes, and onVolver is wired straight to the back arrow with no confirmation, so typed
 * values are dropped on leaving.
 */
@Composable
fun AbrirOrdenScreen(
    meseroId: String,
    onOrdenAbierta: (String) -> Unit,
    onVolver: () -> Unit,
    viewModel: OrdenViewModel
) {
    // These values use remember rather than rememberSaveable, so they survive recomposition but
    // are not restored if the activity is recreated.
    var nombre by remember { mutableStateOf("") }
    var personas by remember { mutableStateOf("") }
    var notas by remember { mutableStateOf("") }
    // false means the order is at a table, the initial mode; this flag drives the labels,
    // placeholders, error text, button colours and the submit icon and text.
    var paraLlevar by remember { mutableStateOf(false) }
    // Set only through the callback abrir runs when the name is blank, and cleared by the next
    // edit of the name field.
    var errorNombre by remember { mutableStateOf(false) }
    // May be null when no software keyboard controller is available, which is why abrir calls hide
    // through a safe call.
    val controller = LocalSoftwareKeyboardController.current

    // A null value means no newly opened order is waiting to be handled.
    val nuevaOrdenId by viewModel.nuevaOrdenId.collectAsState()
    // The effect restarts whenever the id changes; for a non-null id it asks the view model to
    // reset the id before navigating, and a later null value reruns the effect but the let block
    // does nothing.
    LaunchedEffect(nuevaOrdenId) {
        nuevaOrdenId?.let { id ->
            viewModel.resetearNuevaOrdenId()
            onOrdenAbierta(id)
        }
    }

    // Full-screen box painting a top-to-bottom two-colour gradient behind the header and the form.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0A1A2C), Color(0xFF0D2540))
                )
            )
    ) {
        Column(modifier = Modifier.fillMaxSize()) {

            // Header row with the back arrow and the title; it sits outside the scrolling column,
            // so it stays fixed while the form scrolls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
                Text(
                    "Nueva Nota",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            HorizontalDivider(color = Color(0xFF1A3A5C))

            // verticalScroll comes before padding, so the 28dp inset is part of the scrolled
            // content rather than a fixed frame around it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Selector tipo pedido
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This button and the next form a two-way selector: the one matching
                    // paraLlevar is filled with its accent colour and dark text, and the other
                    // shows its accent on the dark fill. For example, with paraLlevar false, "En
                    // mesa" is filled light blue and "Para llevar" shows amber text on dark blue.
                    OutlinedButton(
                        onClick = { paraLlevar = false },
                        modifier = Modifier
                            .weight(1f)
                            .height(72.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (!paraLlevar) Color(0xFF4FC3F7) else Color(0xFF1A3A5C),
                            contentColor   = if (!paraLlevar) Color(0xFF0A1A2C) else Color(0xFF4FC3F7)
                        )
                    ) {
                        Icon(Icons.Filled.TableRestaurant, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("En mesa")
                    }
                    // Selecting takeaway only flips the flag; the name text already typed is kept
                    // and is now treated as the client's name.
                    OutlinedButton(
                        onClick = { paraLlevar = true },
                        modifier = Modifier
                            .weight(1f)
                            .height(72.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (paraLlevar) Color(0xFFFFB300) else Color(0xFF1A3A5C),
                            contentColor   = if (paraLlevar) Color(0xFF0A1A2C) else Color(0xFFFFB300)
                        )
                    ) {
                        Icon(Icons.Filled.ShoppingBag, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Para llevar")
                    }
                }

                // One field serves as the table name or the client name, depending on paraLlevar.
                // Either way its value goes to the view model as mesa.
                OutlinedTextField(
                    value = nombre,
                    onValueChange = { nombre = it; errorNombre = false },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            if (paraLlevar) "Nombre del cliente *" else "Número o nombre de mesa *",
                            color = Color(0xFFB0D4F1)
                        )
                    },
                    placeholder = {
                        Text(
                            if (paraLlevar) "Ej: Juan García" else "Ej: 5, Terraza, Barra",
                            color = Color(0xFF3A5A7A)
                        )
                    },
                    leadingIcon = {
                        Icon(Icons.Filled.Edit, contentDescription = null)
                    },
                    supportingText = {
                        if (errorNombre) Text(
                            if (paraLlevar) "Ingresa el nombre del cliente" else "Ingresa el número o nombre de mesa",
                            color = Color(0xFFFF6B6B)
                        )
                    },
                    isError = errorNombre,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        keyboardType   = KeyboardType.Text,
                        imeAction      = ImeAction.Next
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = campoColoresAzul()
                )

                // Edits are accepted only when every character is a digit and the length is at
                // most 3, so "4" and "120" pass while "12a" or "1000" leave the previous value in
                // place; clearing the field to "" is allowed.
                OutlinedTextField(
                    value = personas,
                    onValueChange = { if (it.length <= 3 && it.all { c -> c.isDigit() }) personas = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text("Personas", color = Color(0xFFB0D4F1))
                    },
                    placeholder = {
                        Text("Ej: 4", color = Color(0xFF3A5A7A))
                    },
                    leadingIcon = {
                        Icon(Icons.Filled.Person, contentDescription = null)
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = campoColoresAzul()
                )

                // Notes are optional, shown over two to three lines, and sent unchanged, including
                // empty.
                OutlinedTextField(
                    value = notas,
                    onValueChange = { notas = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text("Notas", color = Color(0xFFB0D4F1))
                    },
                    placeholder = {
                        Text("Opcional", color = Color(0xFF3A5A7A))
                    },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction      = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { abrir(controller, viewModel, meseroId, nombre, { errorNombre = true }, personas, notas, paraLlevar) }
                    ),
                    singleLine = false,
                    maxLines = 3,
                    minLines = 2,
                    shape = RoundedCornerShape(12.dp),
                    colors = campoColoresAzul()
                )

                // Same submit path as the keyboard Done action; the button colour and the icon
                // follow the selected mode.
                Button(
                    onClick = { abrir(controller, viewModel, meseroId, nombre, { errorNombre = true }, personas, notas, paraLlevar) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (paraLlevar) Color(0xFFFFB300) else Color(0xFF4FC3F7),
                        contentColor   = Color(0xFF0A1A2C)
                    )
                ) {
                    Icon(
                        if (paraLlevar) Icons.Filled.ShoppingBag else Icons.Filled.TableRestaurant,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (paraLlevar) "ABRIR NOTA · PARA LLEVAR" else "ABRIR NOTA · EN MESA",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    }
}

/**
 * Validates and submits the form. The lambda parameter lets this non-composable function set the
 * screen's error state.
 */
private fun abrir(
    controller: SoftwareKeyboardController?,
    viewModel: OrdenViewModel,
    meseroId: String,
    nombre: String,
    onNombreVacio: () -> Unit,
    personas: String,
    notas: String,
    paraLlevar: Boolean
) {
    // The keyboard is hidden before validation, so it closes even when the submit is rejected.
    controller?.hide()
    // isBlank treats both "" and whitespace-only text such as "  " as missing; the view model is
    // then not called at all.
    if (nombre.isBlank()) { onNombreVacio(); return }
    // The name is sent untrimmed as mesa. personas becomes 0 when empty or not parseable, so ""
    // gives 0 and "007" gives 7; the three-digit filter keeps the value at 999 or below.
    viewModel.abrirNuevaNota(
        meseroId    = meseroId,
        mesa        = nombre,
        personas    = personas.toIntOrNull() ?: 0,
        notas       = notas,
        paraLlevar  = paraLlevar
    )
}

/**
 * Sets only the text, cursor and border colours and leaves the rest at the Material defaults; it
 * must be composable because OutlinedTextFieldDefaults.colors reads the theme.
 */
@Composable
fun campoColoresAzul(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor          = Color.White,
    unfocusedTextColor        = Color.White,
    cursorColor               = Color(0xFF4FC3F7),
    focusedBorderColor        = Color(0xFF4FC3F7),
    unfocusedBorderColor      = Color(0xFF2A4A6A)
)
