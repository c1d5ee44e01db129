package com.belnovan.wesero.screens.admin

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.data.entidades.TamanoPlatillo
import com.belnovan.wesero.viewmodels.FormPlatillo
import com.belnovan.wesero.viewmodels.PlatilloViewModel

private fun mostrarTamano(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMostrarTamano(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun textoValue(state: MutableState<String>): String {
    return state.value
}

private fun mostrarNuevoTamano(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMostrarNuevoTamano(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun nombreValue(state: MutableState<String>): String {
    return state.value
}

private fun precioValue(state: MutableState<String>): String {
    return state.value
}

// Closes the new-size dialog and clears its inputs
fun cerrarNuevoTamano(mostrarNuevo: MutableState<Boolean>, nombre: MutableState<String>, precio: MutableState<String>) {
    setMostrarNuevoTamano(mostrarNuevo, false)
    setNombre(nombre, "")
    setPrecio(precio, "")
}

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
            itemsIndexed(tamanosSugeridos) { i, _ -> TamanoSugerido(tamanosSugeridos, i, formState, nombre) }
        }
        OutlinedTextField(
            value = nombreValue(nombre),
            onValueChange = { setNombre(nombre, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { EtiquetaNombre() },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = campoColores()
        )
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

@Composable
fun TamanoSugerido(
    tamanosSugeridos: List<String>,
    index: Int,
    formState: State<FormPlatillo>,
    nombre: MutableState<String>
) {
    val sugerido = tamanosSugeridos[index]
    // A suggestion fills only the name input. The price input keeps whatever it already holds.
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
    TextButton(onClick = {
        val t = nombreValue(nombre).trim()
        // Accepts a comma as the decimal separator
        val p = precioValue(precio).replace(",", ".").toDoubleOrNull()
        if (t.isNotBlank() && p != null && p > 0.0) {
            // Appends a new size to the end of the current form's list and leaves existing entries
            // untouched. Duplicate names are not checked, so adding the same name twice keeps
            // both.
            model.actualizarForm(formularioActual(formState).copy(tamanos = formularioActual(formState).tamanos + TamanoPlatillo(t, p)))
            // After a successful add, the dialog is hidden and both inputs are emptied, the same
            // reset cerrarNuevoTamano does, so the next size starts blank.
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
    TextButton(onClick = {
        setMostrarNuevoTamano(mostrarNuevo, false); setNombre(nombre, ""); setPrecio(precio, "")
    }) { TextoCancelar() }
}

fun alSeleccionarImagen(model: PlatilloViewModel, uri: Uri?) {
    // The picker returns null when the user closes it without choosing, and then nothing is
    // processed.
    if (uri != null) {
        model.procesarImagenSeleccionada(uri)
    }
}

fun abrirSelectorImagen(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    // ImageOnly limits the system picker to images, with no videos offered.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

// Each of the three updates below replaces one text field of the form, by position
fun alCambiarNombre(model: PlatilloViewModel, state: State<FormPlatillo>, it: String) {
    model.actualizarForm(formularioActual(state).copy(it))
}

fun alCambiarDescripcion(model: PlatilloViewModel, state: State<FormPlatillo>, it: String) {
    val form = formularioActual(state)
    // Passing component1 back unchanged keeps the name, so only the second positional field takes
    // the new text. This depends on the field order of FormPlatillo.
    model.actualizarForm(form.copy(form.component1(), it))
}

fun alCambiarPrecio(model: PlatilloViewModel, state: State<FormPlatillo>, it: String) {
    val form = formularioActual(state)
    // The first two fields are passed back as they are, so only the third changes.
    model.actualizarForm(form.copy(form.component1(), form.component2(), it))
}

fun alCambiarMostrarTamano(state: MutableState<Boolean>, z: Boolean) {
    setMostrarTamano(state, z)
}

@Composable
private fun EtiquetaNombre() {
    Text("Nombre del tamaño")
}

@Composable
private fun EtiquetaPrecio() {
    Text("Precio")
}

@Composable
private fun PrefijoPrecio() {
    Text("$")
}

@Composable
private fun TextoAgregar() {
    Text("Agregar")
}

@Composable
private fun TextoCancelar() {
    Text("Cancelar")
}
