/*
 * Edits the restaurant's settings in separate cards: display name, logo, payment QR image,
 * 18-digit clabe and the catalog's extra categories. Values come from ConfigViewModel's flows,
 * collected at the top. The name and clabe are edited as local drafts, and each draft reloads when
 * the stored value changes. Every save goes through the view model, whose EstadoSubida flow
 * controls both the button's enabled flag and the status line under it. Renaming and removing a
 * category go through confirmation dialogs, opened by setting one of two nullable local states.
 * Category messages from the view model are shown as a toast and then cleared.
 */
package com.belnovan.wesero.screens.admin

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.belnovan.wesero.ui.components.LogoCircular3D
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.EstadoSubida

/**
 * Información del restaurante: nombre comercial, logo, QR de pago, clabe interbancaria y las
 * categorías propias del catálogo (renombrar o quitar).
 */
@Composable
fun ImagenesRestauranteScreen(
    onBack: () -> Unit,
    onLogo: () -> Unit,
    viewModel: ConfigViewModel = viewModel()
) {
    val context = LocalContext.current
    val nombreActual by viewModel.nombreRestaurante.collectAsState()
    val estadoNombre by viewModel.estadoNombreRestaurante.collectAsState()
    val logoUrl by viewModel.logoUrl.collectAsState()
    val qrPagoUrl by viewModel.qrPagoUrl.collectAsState()
    val estadoQrPago by viewModel.estadoQrPago.collectAsState()
    val clabeActual by viewModel.clabeInterbancaria.collectAsState()
    val estadoClabe by viewModel.estadoClabe.collectAsState()
    val categorias by viewModel.categoriasAdicionales.collectAsState()
    val procesandoCategorias by viewModel.procesandoCategorias.collectAsState()
    val toast by viewModel.toastCatalogoCategorias.collectAsState()

    // remember is keyed on the stored value. When nombreActual changes, for example once it loads,
    // the draft is reset to it and any unsaved typing is lost. A null stored name starts the draft
    // as an empty string. The clabe draft below works the same way.
    var nombre by remember(nombreActual) { mutableStateOf(nombreActual ?: "") }
    var clabe by remember(clabeActual) { mutableStateOf(clabeActual ?: "") }
    // A non-null value means the rename dialog is open for that category, and null closes it.
    // categoriaQuitar plays the same role for the remove dialog.
    var categoriaRenombrar by remember { mutableStateOf<String?>(null) }
    var nuevoNombreCategoria by remember { mutableStateOf("") }
    var categoriaQuitar by remember { mutableStateOf<String?>(null) }

    // Runs again whenever the toast value changes, and does nothing for null. After showing the
    // message it asks the view model to clear it, so the same message is not shown twice.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it.mensaje, Toast.LENGTH_SHORT).show()
            viewModel.limpiarToastCatalogoCategorias()
        }
    }

    // The view model outlives this screen, so the last outcomes are cleared when it is left.
    DisposableEffect(Unit) {
        // Only the name, QR and clabe outcomes are reset. The category list, its progress flag and
        // any pending toast are left as they are.
        onDispose {
            viewModel.resetEstadoNombreRestaurante()
            viewModel.resetEstadoQrPago()
            viewModel.resetEstadoClabe()
        }
    }

    // The system photo picker returns null when the user cancels, and then nothing happens. A
    // chosen image is uploaded by the view model, and its progress comes back through
    // estadoQrPago.
    val elegirQrPago = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.subirQrPago(uri)
    }

    // The dialog is composed only while a category is selected for renaming. The rename icon fills
    // the field with the current name before this opens. Saving passes the old and new names to
    // the view model and closes the dialog at once, without waiting for the result. Progress then
    // shows through procesandoCategorias.
    categoriaRenombrar?.let { categoria ->
        AlertDialog(
            onDismissRequest = { categoriaRenombrar = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.renombrarCategoriaDelCatalogo(categoria, nuevoNombreCategoria)
                    categoriaRenombrar = null
                }) { Text("Guardar", color = Color(0xFFFFD700), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(
                    onClick = { categoriaRenombrar = null },
                    content = ComposableSingletonsImagenesRestauranteScreen.renombrarCancelarText
                )
            },
            title = ComposableSingletonsImagenesRestauranteScreen.renombrarCategoriaTitle,
            text = {
                OutlinedTextField(
                    value = nuevoNombreCategoria,
                    onValueChange = { nuevoNombreCategoria = it },
                    label = ComposableSingletonsImagenesRestauranteScreen.nuevoNombreLabel,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = coloresCampo()
                )
            },
            containerColor = Color(0xFF2C1515)
        )
    }

    // The remove confirmation quotes the category's name. Confirming passes that name to the view
    // model and closes the dialog at once. Cancelling or tapping outside only clears
    // categoriaQuitar.
    categoriaQuitar?.let { categoria ->
        AlertDialog(
            onDismissRequest = { categoriaQuitar = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.eliminarCategoriaDelCatalogo(categoria)
                        categoriaQuitar = null
                    },
                    content = ComposableSingletonsImagenesRestauranteScreen.quitarText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { categoriaQuitar = null },
                    content = ComposableSingletonsImagenesRestauranteScreen.quitarCancelarText
                )
            },
            title = ComposableSingletonsImagenesRestauranteScreen.quitarCategoriaTitle,
            text = {
                Text(
                    "\"$categoria\" dejará de aparecer en la lista de categorías. Los platillos conservan la suya.",
                    color = Color(0xFFCCAAAA)
                )
            },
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
                IconButton(onClick = onBack, content = ComposableSingletonsImagenesRestauranteScreen.volverIcon)
                Text(
                    "Información del restaurante",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider(color = Color(0xFF8B1A1A))

            // Padding is applied after verticalScroll, so it belongs to the scrolled content and
            // scrolls with it instead of staying fixed at the edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // ── Nombre comercial ──────────────────────────────────────
                SeccionTarjeta("Nombre del restaurante") {
                    OutlinedTextField(
                        value = nombre,
                        onValueChange = { nombre = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsImagenesRestauranteScreen.nombreComercialLabel,
                        placeholder = ComposableSingletonsImagenesRestauranteScreen.nombreComercialPlaceholder,
                        leadingIcon = ComposableSingletonsImagenesRestauranteScreen.tiendaIcon,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = coloresCampo()
                    )
                    // Disabled for a blank name and while a save is running, so a second tap
                    // cannot send a duplicate save. The draft is sent as typed, without trimming.
                    BotonSeccion(
                        texto = "Guardar nombre",
                        enabled = nombre.isNotBlank() && estadoNombre !is EstadoSubida.Subiendo,
                        onClick = { viewModel.guardarNombreRestaurante(nombre) }
                    )
                    EstadoTexto(estadoNombre, "Nombre guardado.")
                }

                // ── Logo (se sube en su propia pantalla) ──────────────────
                SeccionTarjeta("Logo") {
                    // The logo is only shown here. Uploading it happens on the screen reached
                    // through onLogo, so the button is always enabled and only its label depends
                    // on whether a logo exists.
                    LogoCircular3D(
                        logoUrl = logoUrl,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        sizeDp = 96.dp
                    )
                    BotonSeccion(
                        texto = if (logoUrl.isNullOrBlank()) "Subir logo" else "Cambiar logo",
                        enabled = true,
                        onClick = onLogo
                    )
                }

                // ── QR de pago ────────────────────────────────────────────
                SeccionTarjeta("QR de pago") {
                    // isNullOrBlank treats both a null URL and an empty URL as having no QR, for
                    // the image and for the button label below.
                    if (qrPagoUrl.isNullOrBlank()) {
                        Text("Sin QR de pago", color = Color(0xFF9A7070), fontSize = 13.sp)
                    } else {
                        AsyncImage(
                            model = qrPagoUrl,
                            contentDescription = "QR de pago",
                            modifier = Modifier
                                .size(160.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White)
                                .align(Alignment.CenterHorizontally),
                            contentScale = ContentScale.Fit
                        )
                    }
                    // The old outcome is cleared before the picker opens, so a previous success or
                    // error line disappears while a new image is chosen. The button stays disabled
                    // while an upload is running.
                    BotonSeccion(
                        texto = if (qrPagoUrl.isNullOrBlank()) "Subir QR de pago" else "Cambiar QR de pago",
                        enabled = estadoQrPago !is EstadoSubida.Subiendo,
                        onClick = {
                            viewModel.resetEstadoQrPago()
                            elegirQrPago.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                    )
                    EstadoTexto(estadoQrPago, "QR de pago actualizado.")
                }

                // ── Clabe interbancaria ───────────────────────────────────
                SeccionTarjeta("Clabe interbancaria") {
                    // Every edit keeps only digits and then cuts to 18 characters. Pasting "0123
                    // 4567-8901234567890" gives "012345678901234567", and the counter shows 18/18,
                    // which enables saving.
                    OutlinedTextField(
                        value = clabe,
                        onValueChange = { clabe = it.filter { c -> c.isDigit() }.take(18) },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsImagenesRestauranteScreen.clabeLabel,
                        placeholder = ComposableSingletonsImagenesRestauranteScreen.clabePlaceholder,
                        supportingText = { Text("${clabe.length}/18", color = Color(0xFF9A7070)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = coloresCampo()
                    )
                    // Only a complete 18-digit clabe can be saved.
                    BotonSeccion(
                        texto = "Guardar clabe",
                        enabled = clabe.length == 18 && estadoClabe !is EstadoSubida.Subiendo,
                        onClick = { viewModel.guardarClabeInterbancaria(clabe) }
                    )
                    EstadoTexto(estadoClabe, "Clabe guardada.")
                }

                // ── Categorías del catálogo ───────────────────────────────
                SeccionTarjeta("Categorías del catálogo") {
                    // While categories are being processed, the progress bar shows and the rename
                    // and remove icons in every row are disabled.
                    if (procesandoCategorias) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color(0xFFFFD700))
                    }
                    if (categorias.isEmpty()) {
                        Text(
                            "Sin categorías propias. Se agregan al crear un platillo.",
                            color = Color(0xFF9A7070),
                            fontSize = 13.sp
                        )
                    }
                    // One row per category name. The rename icon sets nuevoNombreCategoria before
                    // categoriaRenombrar, so the dialog opens already filled with the current
                    // name.
                    categorias.forEach { categoria ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(categoria, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            IconButton(
                                onClick = {
                                    nuevoNombreCategoria = categoria
                                    categoriaRenombrar = categoria
                                },
                                enabled = !procesandoCategorias,
                                content = ComposableSingletonsImagenesRestauranteScreen.renombrarIcon
                            )
                            IconButton(
                                onClick = { categoriaQuitar = categoria },
                                enabled = !procesandoCategorias,
                                content = ComposableSingletonsImagenesRestauranteScreen.quitarIcon
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The content lambda runs in ColumnScope, so sections can use align on their children, as the logo
 * and the QR image do to center themselves.
 */
@Composable
private fun SeccionTarjeta(titulo: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(titulo, color = Color(0xFFFFD700), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * A shared full-width action button. While enabled is false it uses a darker container color,
 * which is how the section buttons show that a save is running.
 */
@Composable
private fun BotonSeccion(texto: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF8B1A1A),
            contentColor = Color.White,
            disabledContainerColor = Color(0xFF4A1010)
        )
    ) {
        Text(texto, fontWeight = FontWeight.Bold)
    }
}

/**
 * Maps each save state to a status line. Subiendo shows "Guardando…", Exitoso shows the section's
 * own success text, Error shows the message it carries, and Idle shows nothing.
 */
@Composable
private fun EstadoTexto(estado: EstadoSubida, exito: String) {
    when (estado) {
        is EstadoSubida.Subiendo -> Text("Guardando…", color = Color(0xFF9A7070), fontSize = 12.sp)
        is EstadoSubida.Exitoso -> Text(exito, color = Color(0xFF81C784), fontSize = 12.sp)
        is EstadoSubida.Error -> Text(estado.mensaje, color = Color(0xFFFF6B6B), fontSize = 12.sp)
        EstadoSubida.Idle -> {}
    }
}

/**
 * Shared colors for every text field on this screen, including the rename dialog's field.
 */
@Composable
private fun coloresCampo(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color(0xFFFFD700),
    focusedBorderColor = Color(0xFFFFD700),
    unfocusedBorderColor = Color(0xFFFFCCCC)
)
