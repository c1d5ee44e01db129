package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.viewmodels.FormPlatillo
import com.belnovan.wesero.viewmodels.PlatilloViewModel

// Selectable icon tile; choosing it sets the icon type on the form and clears the custom image.
@Composable
private fun RowScope.OpcionIcono(tipo: String, etiqueta: String, icono: Int, platillo: FormPlatillo, model: PlatilloViewModel) {
    // Selection is read from the form held by the view model, not local state, so the highlight
    // follows any change made through actualizarForm.
    val seleccionado = platillo.tipoIcono == tipo
    // weight(1f) with aspectRatio(1f) gives every tile in the row an equal width and makes each
    // one square.
    Box(
        modifier = Modifier
            .weight(1f)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (seleccionado) Color(0xFF8B1A1A) else Color(0xFF2A1010))
            .border(2.dp, if (seleccionado) Color(0xFFFFD700) else Color(0xFF5A3030), RoundedCornerShape(12.dp))
            .clickable {
                // Passing the whole form through copy keeps every other field as typed; only the
                // icon type and image change, so an image chosen earlier does not stay alongside
                // the new icon.
                model.actualizarForm(platillo.copy(tipoIcono = tipo, imagenUri = null))
            },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(icono), contentDescription = etiqueta, modifier = Modifier.size(32.dp))
            Text(etiqueta, color = if (seleccionado) Color(0xFFFFD700) else Color(0xFF9A7070), fontSize = 10.sp)
        }
    }
}

/**
 * Single-line by default; callers raise minLines and maxLines together, since OutlinedTextField
 * requires minLines not to exceed maxLines.
 */
@Composable
private fun FormField(
    valor: String,
    onValueChange: (String) -> Unit,
    etiqueta: String,
    options: KeyboardOptions = KeyboardOptions.Default,
    prefix: (@Composable () -> Unit)? = null,
    minLines: Int = 1,
    maxLines: Int = 1
) {
    OutlinedTextField(
        value = valor,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(etiqueta, color = Color(0xFFFFCCCC)) },
        prefix = prefix,
        keyboardOptions = options,
        maxLines = maxLines,
        minLines = minLines,
        shape = RoundedCornerShape(12.dp),
        colors = campoColores()
    )
}

/**
 * Shared by every field so they all match; colors not set here fall back to the Material defaults.
 */
@Composable
private fun campoColores(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color(0xFFFFD700),
    focusedBorderColor = Color(0xFFFFD700),
    unfocusedBorderColor = Color(0xFFFFCCCC),
)
