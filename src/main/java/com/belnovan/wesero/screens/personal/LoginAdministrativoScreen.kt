/*
 * Shows the administrative staff login screen, where a user either hands off to QR scanning
 * through onEscanearQr or types a 6-digit PIN that MeseroViewModel checks against the
 * ADMINISTRATIVO role. The screen reads two flows from the view model: resultadoLogin, which
 * drives navigation and the error text, and validandoLogin, which locks the inputs and shows a
 * spinner. A successful result is consumed once in a LaunchedEffect, cleared, and handed to
 * onLoginExitoso. Every edit and the back action also clear the stored result, so an old error or
 * success does not outlive the attempt that produced it.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.ResultadoLogin

/**
 * Pantalla de login para el personal del área administrativa:
 * escaneo de código QR o código numérico de 6 dígitos.
 */
@Composable
fun LoginAdministrativoScreen(
    onLoginExitoso: (meseroId: String, meseroNombre: String) -> Unit,
    onVolver: () -> Unit,
    onEscanearQr: () -> Unit,
    viewModel: MeseroViewModel
) {
    // The typed PIN is local to this composable, so it starts empty again each time the screen
    // enters composition; the login outcome lives in the view model instead.
    var codigo by remember { mutableStateOf("") }
    val resultado by viewModel.resultadoLogin.collectAsState()
    val validando by viewModel.validandoLogin.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current

    // Navegamos en cuanto el login resulta exitoso.
    LaunchedEffect(resultado) {
        if (resultado is ResultadoLogin.Exitoso) {
            // The explicit cast is needed because resultado is a delegated property, which Kotlin
            // cannot smart-cast even after the is check above.
            val usuario = (resultado as ResultadoLogin.Exitoso).mesero
            // The result is cleared before navigating, so the stored Exitoso cannot fire this
            // effect again if the screen is composed anew with the same view model.
            viewModel.resetearResultadoLogin()
            onLoginExitoso(usuario.id, usuario.nombre)
        }
    }

    // Sin restaurante vinculado, los errores de código y de conexión se muestran
    // como dispositivo no vinculado.
    val context = LocalContext.current
    // This cast requires the application class to be RestauranteApp; any other Application would
    // throw ClassCastException here.
    val app = context.applicationContext as RestauranteApp
    // remember has no key, so the linkage check runs once when the screen enters composition and
    // is not re-read if the stored restaurant id changes while the screen is shown.
    val tieneVinculacion = remember { app.preferences.restauranteId != null }

    // Results not listed here, including Exitoso, map to null, which hides the supporting text and
    // turns off the field's error styling. For example, an unlinked device with CodigoInvalido
    // shows the linkage message rather than the wrong-code message.
    val errorTexto = when (resultado) {
        is ResultadoLogin.CodigoInvalido -> if (tieneVinculacion)
            "Código incorrecto o rol distinto a administrativo."
        else
            "Dispositivo no vinculado."
        is ResultadoLogin.Inactivo -> "Tu cuenta está desactivada."
        is ResultadoLogin.ErrorConexion -> {
            if (tieneVinculacion) "Sin conexión." else "Dispositivo no vinculado."
        }
        is ResultadoLogin.AuthAnonimaNoHabilitada ->
            "Habilita autenticación anónima en Firebase."
        else -> null
    }

    // The Box lets the back arrow sit at the top-left corner while the form column is centred on
    // top of the same gradient.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A1A2E), Color(0xFF16213E)))),
    ) {
        // Flecha para volver, en la esquina superior izquierda.
        // Limpiamos cualquier error de login que pudiera haber quedado de intentos previos.
        IconButton(
            onClick = {
                viewModel.resetearResultadoLogin()
                onVolver()
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
                tint = Color.White,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.Badge,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color(0xFF9FA8DA),
            )
            Text(
                "Área administrativa",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            // This screen only signs the user in; the note tells them that entry and exit records
            // are made by someone else scanning their code.
            Text(
                "El registro de entrada y salida lo realiza el supervisor o el administrador escaneando tu código.",
                color = Color(0xFF8A90B8),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // The QR button never touches the view model. Scanning is left entirely to the
            // caller's onEscanearQr, and whatever it does must produce its own login result.
            Button(
                onClick = onEscanearQr,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF9FA8DA),
                    contentColor = Color(0xFF1A1A2E),
                ),
            ) {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(8.dp))
                Text("Escanear mi código QR", fontWeight = FontWeight.Bold)
            }

            // Both dividers take weight 1f, so they split the width left over after the label
            // equally and keep "o código" centred.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF3A3F5C))
                Text("  o código  ", color = Color(0xFF6A7090), fontSize = 12.sp)
                HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF3A3F5C))
            }

            // The field is disabled while validando is true, so the code cannot change while a
            // check is running.
            OutlinedTextField(
                value = codigo,
                onValueChange = { nuevo ->
                    if (nuevo.length <= 6 && nuevo.all { it.isDigit() }) {
                        codigo = nuevo
                        // Each accepted edit resets the result, which removes a previous error
                        // message as soon as the user starts correcting the PIN.
                        viewModel.resetearResultadoLogin()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !validando,
                label = {
                    Text("Código secundario (PIN)")
                },
                supportingText = {
                    if (errorTexto != null) {
                        // The message is tinted red explicitly rather than relying on the default
                        // error colour of the field's supporting text.
                        Text(errorTexto, color = Color(0xFFFF6B6B))
                    }
                },
                isError = errorTexto != null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    keyboard?.hide()
                    viewModel.validarLoginPorRol(codigo, RolPersonal.ADMINISTRATIVO)
                }),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color(0xFF9FA8DA),
                    focusedBorderColor = Color(0xFF9FA8DA),
                    unfocusedBorderColor = Color(0xFFC5CAE9),
                ),
            )

            // This button submits the same call as the keyboard's Done action, but it is enabled
            // only for exactly 6 digits with no check running. For example, "12345" leaves it
            // disabled.
            Button(
                onClick = {
                    keyboard?.hide()
                    viewModel.validarLoginPorRol(codigo, RolPersonal.ADMINISTRATIVO)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = codigo.length == 6 && !validando,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF303F6C),
                    contentColor = Color(0xFF9FA8DA),
                ),
            ) {
                // During validation the spinner replaces the label while the button stays
                // disabled, giving feedback without allowing a second submit.
                if (validando) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color(0xFF9FA8DA),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("INGRESAR", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
