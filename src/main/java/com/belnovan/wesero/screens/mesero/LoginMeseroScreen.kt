/*
 * Renders the waiter sign-in screen and connects its inputs to MeseroViewModel. The typed digits
 * live in local state, while validation progress and the login result come from the view model's
 * flows. Every user action that starts a new attempt or leaves the screen first clears the
 * previous result with resetearResultadoLogin, so an old error or success never outlives the input
 * that caused it. A successful result is handled in an effect that navigates with the waiter's id
 * and name. Failures become a message under the code field.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.RoomService
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.ResultadoLogin

/**
 * Acceso del mesero con su código de 6 dígitos o escaneando su código QR. El escáner solo valida el
 * código y regresa aquí, así que esta pantalla reacciona a `resultadoLogin` en ambos casos.
 */
@Composable
fun LoginMeseroScreen(
    onLoginExitoso: (meseroId: String, meseroNombre: String) -> Unit,
    onBack: () -> Unit,
    onEscanearQr: () -> Unit,
    viewModel: MeseroViewModel
) {
    // Held with remember, so the typed code survives recomposition but is lost if the activity is
    // recreated.
    var codigo by remember { mutableStateOf("") }
    val resultado by viewModel.resultadoLogin.collectAsState()
    // While this is true, the field and both buttons are disabled, so no second attempt can start
    // mid-validation.
    val validando by viewModel.validandoLogin.collectAsState()
    // The controller can be null when no software keyboard is available, which is why ingresar
    // calls hide through a safe call.
    val teclado = LocalSoftwareKeyboardController.current

    // Keyed on the result, so the effect runs again each time the view model emits a new value. A
    // non-success value does nothing here.
    LaunchedEffect(resultado) {
        if (resultado is ResultadoLogin.Exitoso) {
            // The explicit cast is needed because a delegated property cannot be smart-cast after
            // the is check.
            val mesero = (resultado as ResultadoLogin.Exitoso).mesero
            // Se limpia antes de navegar para que un Exitoso viejo no vuelva a entrar.
            viewModel.resetearResultadoLogin()
            // This runs after the reset, so the caller receives the waiter's id and name exactly
            // once per success.
            onLoginExitoso(mesero.id, mesero.nombre)
        }
    }

    // Inactivo es el estado inicial (sin intento), así que no muestra mensaje. Un mesero desactivado
    // no se encuentra por su código y llega como CodigoInvalido.
    val errorTexto = when (resultado) {
        is ResultadoLogin.CodigoInvalido -> "Código incorrecto o no pertenece a un mesero activo."
        is ResultadoLogin.ErrorConexion -> "Sin conexión. Inténtalo de nuevo."
        is ResultadoLogin.AuthAnonimaNoHabilitada -> "Habilita autenticación anónima en Firebase."
        else -> null
    }

    // The keyboard's Done action and the INGRESAR button share this lambda. It hides the keyboard
    // before the view model starts validating the current code.
    val ingresar = {
        teclado?.hide()
        viewModel.validarLoginMesero(codigo)
    }

    // The Box stacks the back button at the top-left corner over the centered column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A1A2C), Color(0xFF0D2540)))),
    ) {
        // Clearing the result before leaving means a later visit does not open with the previous
        // error showing.
        IconButton(
            onClick = {
                viewModel.resetearResultadoLogin()
                onBack()
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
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
                imageVector = Icons.Filled.RoomService,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color(0xFF4FC3F7),
            )
            Text("Mesero", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                "Escanea tu código QR o ingresa tu código de 6 dígitos.",
                color = Color(0xFFB0D4F1),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // The result is cleared before the scanner opens, so the only result seen on return is
            // the one the scanner's validation produces.
            Button(
                onClick = {
                    viewModel.resetearResultadoLogin()
                    onEscanearQr()
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !validando,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF4FC3F7),
                    contentColor = Color(0xFF0A1A2C),
                ),
            ) {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = null, modifier = Modifier.size(20.dp))
                // Inside the button's row only the width of this square spacer matters; it makes
                // the 8dp gap.
                Spacer(Modifier.size(8.dp))
                Text("Escanear QR", fontWeight = FontWeight.Bold)
            }

            // Both dividers have weight 1f, so they split the width left over after the label
            // equally and keep the label centered; the spaces inside the string pad it from the
            // lines.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF1A3A5C))
                Text("  o código  ", color = Color(0xFF4A6A8A), fontSize = 12.sp)
                HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF1A3A5C))
            }

            // The filter accepts an edit only if the whole new value is at most six digits.
            // Pasting "12a4" or typing a seventh digit is rejected as a whole, and the field keeps
            // its old value.
            OutlinedTextField(
                value = codigo,
                onValueChange = { nuevo ->
                    if (nuevo.length <= 6 && nuevo.all { it.isDigit() }) {
                        codigo = nuevo
                        // The reset runs only for accepted edits, so the error message disappears
                        // as soon as the user changes the code.
                        viewModel.resetearResultadoLogin()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !validando,
                label = { Text("Código de mesero") },
                supportingText = { errorTexto?.let { Text(it, color = Color(0xFFFF6B6B)) } },
                isError = errorTexto != null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { ingresar() }),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = campoColoresAzul(),
            )

            // Enabled only at exactly six digits while no validation is running; with "12345" the
            // button stays disabled.
            Button(
                onClick = ingresar,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = codigo.length == 6 && !validando,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1A3A5C),
                    contentColor = Color(0xFF4FC3F7),
                ),
            ) {
                // The spinner replaces the label while validating, and the button is disabled
                // during that time.
                if (validando) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color(0xFF4FC3F7),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("INGRESAR", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
