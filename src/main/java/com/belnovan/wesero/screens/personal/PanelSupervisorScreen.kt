/*
 * Renders a supervisor's home panel: a header with the supervisor's name, a button that opens a
 * password-change dialog, a column of optional action cards, and a sign-out button. Each card and
 * the sign-out button only call back to the caller. The dialog keeps its typed text in local
 * remembered state. The save outcome comes from the MeseroViewModel's
 * resultadoCambioContrasenaSupervisor flow, collected as state. That outcome disables the inputs
 * while saving, shows error text, and on success triggers an effect that closes the dialog and
 * clears the fields.
 */
package com.belnovan.wesero.screens.personal

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.ResultadoCambioContrasenaSupervisor

/**
 * Each mostrar flag defaults to true and only hides its own card, so every callback must still be
 * supplied even when its card is hidden. The supervisorId is used only as the first argument to
 * cambiarContrasenaSupervisorPropio.
 */
@Composable
fun PanelSupervisorScreen(
    nombreSupervisor: String,
    supervisorId: String,
    meseroViewModel: MeseroViewModel,
    mostrarControlAsistencia: Boolean = true,
    mostrarGestionarPersonal: Boolean = true,
    mostrarReportes: Boolean = true,
    mostrarCocina: Boolean = true,
    mostrarCodigoVinculacion: Boolean = true,
    mostrarEncuestas: Boolean = true,
    onControlAsistencia: () -> Unit,
    onGestionarPersonal: () -> Unit,
    onReportesVentas: () -> Unit,
    onCocina: () -> Unit,
    onCodigoVinculacion: () -> Unit,
    onMonitoreoEncuestas: () -> Unit,
    onCerrarSesion: () -> Unit
) {
    // The dialog flag and the three field values are held with remember, so they survive
    // recomposition but are lost when the screen leaves composition. They are cleared explicitly
    // when the dialog opens and after a successful save.
    var dialogoCambioPass by remember { mutableStateOf(false) }
    var passActual by remember { mutableStateOf("") }
    var passNueva by remember { mutableStateOf("") }
    var passConfirm by remember { mutableStateOf("") }
    // Collecting the flow as state recomposes this screen on every result change, which is how the
    // dialog learns about saving, error and success without any callback from the view model.
    val resultadoCambio by meseroViewModel.resultadoCambioContrasenaSupervisor.collectAsState()
    // The effect is keyed on the result, so it re-runs whenever the value changes. Only Exitoso
    // acts: it closes the dialog and wipes the typed passwords from memory. It then resets the
    // view model result so the success value is not still there the next time the dialog opens.
    LaunchedEffect(resultadoCambio) {
        if (resultadoCambio is ResultadoCambioContrasenaSupervisor.Exitoso) {
            dialogoCambioPass = false
            passActual = ""
            passNueva = ""
            passConfirm = ""
            meseroViewModel.resetResultadoCambioContrasenaSupervisor()
        }
    }
    // The dialog is composed only while the flag is true, so closing it removes its fields
    // entirely; their text survives only in the remembered variables above.
    if (dialogoCambioPass) {
        // Both values are derived from the current result on each recomposition. The safe cast
        // gives a null message for any state other than Error, so no error line is drawn then.
        val guardando = resultadoCambio is ResultadoCambioContrasenaSupervisor.Guardando
        val mensajeError = (resultadoCambio as? ResultadoCambioContrasenaSupervisor.Error)?.mensaje
        // Dismissal by back press or an outside tap is ignored while saving, as is Cancel, so the
        // dialog cannot vanish mid-request. Save is enabled only when not saving and both the
        // current and new passwords are non-blank. The confirmation field is not part of that
        // check; all three values are passed as typed to the view model. Cancel, like dismissal,
        // also resets the view model result.
        AlertDialog(
            onDismissRequest = {
                if (!guardando) {
                    dialogoCambioPass = false
                    meseroViewModel.resetResultadoCambioContrasenaSupervisor()
                }
            },
            title = { Text("Cambiar mi contraseña") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This hint tells the supervisor that the current password to enter is the one
                    // the administrador handed out.
                    Text(
                        "Usa la contraseña que te dio el administrador como actual. Luego elige una que recuerdes.",
                        color = Color(0xFFD4A574),
                        fontSize = 12.sp
                    )
                    // The three fields share the same setup. Each is single-line, masked with
                    // PasswordVisualTransformation, uses a password keyboard, and is disabled
                    // while guardando is true so the values cannot change during a save.
                    OutlinedTextField(
                        value = passActual,
                        onValueChange = { passActual = it },
                        label = { Text("Contraseña actual") },
                        singleLine = true,
                        enabled = !guardando,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        colors = camposDialogo(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = passNueva,
                        onValueChange = { passNueva = it },
                        label = { Text("Nueva contraseña") },
                        singleLine = true,
                        enabled = !guardando,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        colors = camposDialogo(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = passConfirm,
                        onValueChange = { passConfirm = it },
                        label = { Text("Confirmar nueva contraseña") },
                        singleLine = true,
                        enabled = !guardando,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        colors = camposDialogo(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Whatever message the view model put in its Error result is shown here
                    // verbatim. It stays until a new attempt, Cancel, dismissal, or reopening
                    // resets the result.
                    if (mensajeError != null) {
                        Text(mensajeError, color = Color(0xFFFF8A80), fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        meseroViewModel.cambiarContrasenaSupervisorPropio(
                            supervisorId,
                            passActual,
                            passNueva,
                            passConfirm
                        )
                    },
                    enabled = !guardando && passActual.isNotBlank() && passNueva.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFB74D),
                        contentColor = Color(0xFF1A0F08)
                    )
                ) { Text(if (guardando) "Guardando…" else "Guardar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        dialogoCambioPass = false
                        meseroViewModel.resetResultadoCambioContrasenaSupervisor()
                    },
                    enabled = !guardando
                ) { Text("Cancelar", color = Color(0xFFB3BDD0)) }
            },
            containerColor = Color(0xFF2C1810)
        )
    }
    // The Box fills the screen and paints a vertical gradient behind everything, from the dialog's
    // container colour at the top to a darker shade at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF2C1810), Color(0xFF1A0F08))
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The column scrolls vertically so that, with all six cards shown, the lower cards and
        // sign-out stay reachable on short screens. The spacedBy value puts 12dp between every
        // child, on top of any explicit Spacer heights.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The fixed role label and the supervisor's name form the header; the name is shown as
            // passed, with no trimming or fallback for an empty string.
            Text(
                text = "Supervisor",
                color = Color(0xFFFFB74D),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = nombreSupervisor,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // Opening resets the view model result and clears all three fields before showing the
            // dialog. Without this, an Error message or text from an earlier attempt would
            // reappear.
            OutlinedButtonCambioPass(
                onClick = {
                    meseroViewModel.resetResultadoCambioContrasenaSupervisor()
                    passActual = ""
                    passNueva = ""
                    passConfirm = ""
                    dialogoCambioPass = true
                }
            )
            // The cards below appear in a fixed order, each only if its flag is true; with every
            // flag false, the header is followed directly by the sign-out button.
            Spacer(Modifier.height(4.dp))
            if (mostrarControlAsistencia) {
                SupervisorActionCard(
                    titulo = "Control de asistencia",
                    descripcion = "Registros del día y escanear entradas/salidas/comida",
                    icono = Icons.AutoMirrored.Filled.EventNote,
                    onClick = onControlAsistencia
                )
            }
            if (mostrarGestionarPersonal) {
                SupervisorActionCard(
                    titulo = "Gestionar personal",
                    descripcion = "Alta de mesero, cocina o administrativo",
                    icono = Icons.Filled.GroupAdd,
                    onClick = onGestionarPersonal
                )
            }
            if (mostrarReportes) {
                SupervisorActionCard(
                    titulo = "Reportes",
                    descripcion = "Ventas, encuestas, platillos y asistencias",
                    icono = Icons.AutoMirrored.Filled.List,
                    onClick = onReportesVentas
                )
            }
            if (mostrarCocina) {
                SupervisorActionCard(
                    titulo = "Cocina",
                    descripcion = "Pedidos en tiempo real y modo cocina",
                    icono = Icons.Filled.RestaurantMenu,
                    onClick = onCocina
                )
            }
            if (mostrarCodigoVinculacion) {
                SupervisorActionCard(
                    titulo = "Código QR de vinculación",
                    descripcion = "Para vincular dispositivos al restaurante",
                    icono = Icons.Filled.QrCode,
                    onClick = onCodigoVinculacion
                )
            }
            if (mostrarEncuestas) {
                SupervisorActionCard(
                    titulo = "Encuestas de calidad",
                    descripcion = "Monitoreo de satisfacción por mesero",
                    icono = Icons.Filled.Star,
                    onClick = onMonitoreoEncuestas
                )
            }
            Spacer(Modifier.height(24.dp))
            // Sign-out only invokes the caller's callback. It does not touch the dialog state or
            // the view model result.
            TextButton(onClick = onCerrarSesion) {
                Text("Cerrar sesión", color = Color(0xFFB3BDD0), fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * The button is built as a full-width clickable Card with a translucent amber border rather than a
 * Material button, matching the look of the action cards below.
 */
@Composable
private fun OutlinedButtonCambioPass(onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3D2415)),
        border = BorderStroke(1.dp, Color(0x66FFB74D))
    ) {
        Text(
            "Cambiar mi contraseña",
            color = Color(0xFFF4B942),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(vertical = 12.dp, horizontal = 14.dp)
        )
    }
}

/**
 * One colour set is shared by the three password fields so they match the dialog's dark
 * background. It is a composable function because OutlinedTextFieldDefaults.colors must be called
 * inside composition.
 */
@Composable
private fun camposDialogo(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedContainerColor = Color(0xFF1A0F08),
    unfocusedContainerColor = Color(0xFF1A0F08),
    cursorColor = Color(0xFFFFB74D),
    focusedBorderColor = Color(0xFFFFB74D),
    unfocusedBorderColor = Color(0xFF5D4037),
    focusedLabelColor = Color(0xFFFFB74D),
    unfocusedLabelColor = Color(0xFF9A7B5A)
)

/**
 * The whole card is the click target, so tapping the icon, the title or the description all run
 * the same callback.
 */
@Composable
private fun SupervisorActionCard(
    titulo: String,
    descripcion: String,
    icono: ImageVector,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF4A2C1A))
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The icon has a null contentDescription because the title next to it already names
            // the action for accessibility services.
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = Color(0xFFFFB74D)
            )
            // The title and description are stacked with no width limit of their own, so long
            // descriptions wrap inside the space the row leaves after the 36dp icon.
            Column {
                Text(
                    text = titulo,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = descripcion,
                    color = Color(0xFFD4A574),
                    fontSize = 12.sp
                )
            }
        }
    }
}
