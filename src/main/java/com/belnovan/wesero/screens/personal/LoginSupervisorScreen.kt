/*
 * Shows the supervisor login form, which takes a six-digit code (typed in or filled from a scanned
 * QR value) and a password, then hands both to MeseroViewModel for checking. The typed values live
 * in local Compose state. The login result, the in-progress flag and the scanned code come from
 * view-model flows collected as state. Two effects react to those flows: one copies a scanned code
 * into the field, and the other navigates on success after clearing the result. Each accepted edit
 * also clears the result, so an old error message disappears as soon as the user changes the
 * input.
 */
package com.belnovan.wesero.screens.personal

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.ResultadoLogin

// ── Pantalla de login para supervisor ────────────────────────────────────────

@Composable
fun LoginSupervisorScreen(
    onLoginExitoso: (id: String, nombre: String) -> Unit,
    onVolver: () -> Unit,
    onEscanearQr: () -> Unit,
    viewModel: MeseroViewModel
) {
    // Both inputs are held with remember, so they survive recomposition but start empty again
    // whenever the screen leaves and re-enters composition.
    var codigo     by remember { mutableStateOf("") }
    var contrasena by remember { mutableStateOf("") }

    // Each collected flow triggers a recomposition when it emits, which re-derives completo,
    // errorMensaje and the enabled flags below.
    val resultado  by viewModel.resultadoLogin.collectAsState()
    val validando  by viewModel.validandoLogin.collectAsState()
    val codigoQr   by viewModel.codigoQrSupervisor.collectAsState()
    // The keyboard controller can be null, which is why every use goes through keyboard?.hide().
    val keyboard   = LocalSoftwareKeyboardController.current
    // The button and the keyboard's Done both need the full code and a password.
    val completo   = codigo.length == 6 && contrasena.isNotBlank()

    // The effect restarts each time codigoQr changes. The scanned value is assigned as-is and
    // skips the digits-only, six-character filter on the code field. A scanned code that is not
    // exactly six characters therefore leaves completo false and the button disabled.
    LaunchedEffect(codigoQr) {
        codigoQr?.let {
            codigo = it
            viewModel.consumirCodigoQrSupervisor()
        }
    }

    // Keyed on resultado, so navigation happens once per new result value and not on every
    // recomposition.
    LaunchedEffect(resultado) {
        if (resultado is ResultadoLogin.Exitoso) {
            // The explicit cast is needed because resultado is a delegated property, which Kotlin
            // cannot smart-cast after the is check. The result is reset before onLoginExitoso
            // runs, so the success is not left pending in the view model.
            val mesero = (resultado as ResultadoLogin.Exitoso).mesero
            viewModel.resetearResultadoLogin()
            onLoginExitoso(mesero.id, mesero.nombre)
        }
    }

    val context    = LocalContext.current
    val app        = context.applicationContext as RestauranteApp
    // The remember has no keys, so the linked status is read once when the screen enters
    // composition. Linking the device while the screen stays composed does not change the
    // messages.
    val vinculado  = remember { app.preferences.restauranteId != null }

    // Maps each failure to the text shown under the password field. The else branch covers no
    // result, success and any other state, giving null, which also clears isError. Two branches
    // depend on vinculado: for example, ErrorConexion on an unlinked device reads "Dispositivo no
    // vinculado." instead of the retry hint.
    val errorMensaje = when (resultado) {
        is ResultadoLogin.CodigoInvalido  -> if (!vinculado) "Dispositivo no vinculado. Vincula el dispositivo desde el menú principal."
            else "Código incorrecto o no es un supervisor."
        is ResultadoLogin.ContrasenaInvalida       -> "Contraseña incorrecta."
        is ResultadoLogin.SupervisorSinContrasena  -> "Sin contraseña asignada. El administrador debe crearla o regenerarla en Gestionar personal."
        is ResultadoLogin.Inactivo        -> "Tu cuenta está desactivada."
        is ResultadoLogin.ErrorConexion   -> if (!vinculado) "Dispositivo no vinculado." else "Sin conexión. Inténtalo de nuevo."
        is ResultadoLogin.AuthAnonimaNoHabilitada -> "Habilita autenticación anónima en Firebase (Sign-in method → Anonymous)."
        else -> null
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF2C1810), Color(0xFF4A2C1A))
                )
            )
    ) {
        // The result is reset before leaving, so an error or success value is not carried over in
        // the view model.
        IconButton(
            onClick = { viewModel.resetearResultadoLogin(); onVolver() },
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp)
        ) {
            Text("←", color = Color.White, fontSize = 20.sp)
        }

        Column(
            modifier                   = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(horizontal = 40.dp),
            horizontalAlignment        = Alignment.CenterHorizontally,
            verticalArrangement        = Arrangement.spacedBy(16.dp)
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services.
            Icon(
                imageVector        = Icons.Filled.Person,
                contentDescription = null,
                modifier           = Modifier.size(64.dp),
                tint               = Color(0xFFFFB74D)
            )

            Text(
                "Acceso supervisor",
                color      = Color.White,
                fontSize   = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                "Ingresa el código de 6 dígitos y la contraseña\nque te asignó el administrador.",
                color     = Color(0xFFD4A574),
                fontSize  = 13.sp,
                textAlign = TextAlign.Center
            )

            // ── Botón escanear QR ────────────────────────────────────────────
            Button(
                onClick  = onEscanearQr,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape    = RoundedCornerShape(14.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFB74D),
                    contentColor   = Color(0xFF2C1810)
                )
            ) {
                // The button only calls onEscanearQr. This screen picks up a scanned code only
                // through codigoQrSupervisor and the effect above.
                Text(
                    "ESCANEAR QR DEL ADMINISTRADOR",
                    fontWeight = FontWeight.Bold,
                    fontSize   = 14.sp
                )
            }

            // ── Separador ────────────────────────────────────────────────────
            Row(
                modifier          = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both dividers take weight 1f, so they split the width left over by the label
                // equally on each side.
                HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF6D4C2A))
                Text("  manual  ", color = Color(0xFF9A7A5A), fontSize = 12.sp)
                HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF6D4C2A))
            }

            // ── Código supervisor ────────────────────────────────────────────
            OutlinedTextField(
                value         = codigo,
                onValueChange = {
                    if (it.length <= 6 && it.all { c -> c.isDigit() }) {
                        // A change is accepted only when the whole new text is at most six
                        // characters and every character is a digit. For example, pasting "12345a"
                        // or typing a seventh digit rejects the entire change, and the field keeps
                        // its previous value and the current result.
                        codigo = it
                        viewModel.resetearResultadoLogin()
                    }
                },
                modifier      = Modifier.fillMaxWidth(),
                enabled       = !validando,
                label         = { Text("Código de supervisor") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction    = ImeAction.Next
                ),
                singleLine    = true,
                shape         = RoundedCornerShape(12.dp),
                colors        = OutlinedTextFieldDefaults.colors(
                    focusedTextColor      = Color.White,
                    unfocusedTextColor    = Color.White,
                    cursorColor           = Color(0xFFFFB74D),
                    focusedBorderColor    = Color(0xFFFFB74D),
                    unfocusedBorderColor  = Color(0xFFE0C4A0)
                )
            )

            // ── Contraseña ───────────────────────────────────────────────────
            OutlinedTextField(
                value         = contrasena,
                onValueChange = {
                    contrasena = it
                    viewModel.resetearResultadoLogin()
                },
                modifier      = Modifier.fillMaxWidth(),
                enabled       = !validando,
                label         = { Text("Contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction    = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboard?.hide()
                        if (completo) viewModel.validarLoginSupervisor(codigo, contrasena)
                    }
                ),
                isError       = errorMensaje != null,
                supportingText = {
                    errorMensaje?.let {
                        // Every login error, including those about the code, is shown under the
                        // password field, and isError turns its border to the error style.
                        Text(it, color = Color(0xFFFF6B6B))
                    }
                },
                singleLine    = false,
                maxLines      = 2,
                shape         = RoundedCornerShape(12.dp),
                colors        = OutlinedTextFieldDefaults.colors(
                    focusedTextColor      = Color.White,
                    unfocusedTextColor    = Color.White,
                    cursorColor           = Color(0xFFFFB74D),
                    focusedBorderColor    = Color(0xFFFFB74D),
                    unfocusedBorderColor  = Color(0xFFE0C4A0)
                )
            )

            // The click handler does not recheck completo, because the button is disabled unless
            // the code is complete, the password is not blank and no validation is running. The
            // keyboard's Done action hides the keyboard either way but only validates when
            // completo holds.
            Button(
                onClick  = {
                    keyboard?.hide()
                    viewModel.validarLoginSupervisor(codigo, contrasena)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled  = completo && !validando,
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5D3A1A),
                    contentColor   = Color(0xFFFFB74D)
                )
            ) {
                // While validando is true, the button shows a spinner and a progress label. Both
                // text fields are also disabled, so neither input can change mid-request.
                if (validando) {
                    CircularProgressIndicator(
                        modifier    = Modifier.size(20.dp),
                        color       = Color(0xFFFFB74D),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("VERIFICANDO...", fontWeight = FontWeight.Bold)
                } else {
                    // The default label shows whenever no validation is running, including after a
                    // failed attempt.
                    Text("INGRESAR", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
