package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.FormPlatillo
import com.belnovan.wesero.viewmodels.PlatilloViewModel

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
    // These delegates read and write the caller's states. The menu flag and the pending category
    // name belong to the caller and are only mutated here.
    val form by formState
    var menuExpanded by menuExpandedState
    var categoriaNueva by categoriaNuevaState

    AdminLabel("CATEGORÍA")
    Spacer(modifier = Modifier.height(6.dp))

    AdminCard {
        ExposedDropdownMenuBox(
            expanded = menuExpanded,
            onExpandedChange = { menuExpanded = it },
        ) {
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
                    // Input that is empty or only whitespace does nothing, and the typed text
                    // stays in the field. On success the name goes to the shared menu list first
                    // and is then selected, so the field is cleared only after both calls.
                    configModel.agregarCategoriaAlMenu(nombre)
                    model.actualizarForm(form.copy(categoria = nombre))
                    categoriaNueva = ""
                }
            }) {
                Icon(Icons.Default.Add, null, tint = LimeColor)
            }
        }
    }
}

@Composable
private fun SeccionActivo(model: PlatilloViewModel, formState: State<FormPlatillo>) {
    val form by formState
    AdminLabel("ESTADO")
    Spacer(modifier = Modifier.height(6.dp))
    AdminCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = form.disponible,
                onCheckedChange = { model.actualizarForm(form.copy(disponible = it)) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = DarkBg,
                    checkedTrackColor = LimeColor,
                ),
            )
            Spacer(modifier = Modifier.width(12.dp))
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
    val form by formState
    AdminLabel("TAMAÑOS Y PRECIOS")
    Spacer(modifier = Modifier.height(6.dp))
    AdminCard {
        // With no sizes the dish falls back to its base price. This text tells the admin that
        // instead of leaving the card blank.
        if (form.tamanos.isEmpty()) {
            Text(
                "  Sin tamaños — se usará el precio base",
                color = Color.Gray, fontSize = 12.sp,
            )
        } else {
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
                            text = t.tamano.lowercase(),
                            color = LimeColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Text("+$ ${t.precioAdicional}", color = Color.White, fontSize = 12.sp)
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
                // Dividers go only between rows. With three sizes, two dividers are drawn and none
                // after the last.
                if (i < form.tamanos.lastIndex) {
                    HorizontalDivider(color = Color.White.copy(alpha = 0.05f))
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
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
