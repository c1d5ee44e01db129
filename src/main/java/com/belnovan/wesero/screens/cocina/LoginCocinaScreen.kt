/*
 * Runs kitchen-tablet sign-in: the typed code goes to CocinaViewModel for validation, and the
 * screen reacts to three flows from it. Those flows are a validating flag, an error message and a
 * success flag. While validation runs, input and button are both locked. The error appears under
 * the field, and success triggers navigation. The view model's login reset is called on every
 * edit, on back and after success. So the flags always describe the most recent attempt, and never
 * one made before leaving or typing.
 */
package com.belnovan.wesero.screens.cocina

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.viewmodels.CocinaViewModel

/**
 * Acceso de la tablet de cocina: el código compartido de la cocina o el código de 6 dígitos de un
 * miembro del personal con rol COCINA.
 */
@Composable
fun LoginCocinaScreen(
    onLogin: () -> Unit,
    onBack: () -> Unit,
    viewModel: CocinaViewModel
) {
    // The typed code lives only in this composition and is not written to the view model until the
    // button is pressed.
    var codigo by remember { mutableStateOf("") }
    val validando by viewModel.validandoLogin.collectAsState()
    val error by viewModel.errorLogin.collectAsState()
    val exitoso by viewModel.loginExitoso.collectAsState()

    // The flags are cleared before navigating, so a return to this screen starts clean.
    LaunchedEffect(exitoso) {
        // The effect restarts each time the success flag changes, but only a true value acts, so a
        // reset back to false does nothing here.
        if (exitoso) {
            viewModel.resetearLoginCocina()
            onLogin()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0F1F0F), Color(0xFF1A2E1A)))),
    ) {
        // Back also runs the reset before leaving, so a pending error or success flag is not
        // carried into the next visit.
        IconButton(
            onClick = {
                viewModel.resetearLoginCocina()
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
                imageVector = Icons.Filled.Restaurant,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color(0xFF81C784),
            )
            Text("Cocina", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                "Ingresa el código de acceso de la cocina o tu código de personal.",
                color = Color(0xFF9FBF9F),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // Every keystroke stores the new text and then calls the reset, so an error from the
            // last attempt clears once the code is edited. The field is disabled while validating,
            // and the red supporting text and error outline show only while the error is non-null.
            OutlinedTextField(
                value = codigo,
                onValueChange = {
                    codigo = it
                    viewModel.resetearLoginCocina()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !validando,
                label = { Text("Código de acceso") },
                supportingText = { error?.let { Text(it, color = Color(0xFFFF6B6B)) } },
                isError = error != null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color(0xFF81C784),
                    focusedBorderColor = Color(0xFF81C784),
                    unfocusedBorderColor = Color(0xFFA5D6A7),
                ),
            )

            // The code is sent exactly as typed, with no trimming or length check on this screen.
            // The button is disabled during validation, which blocks a second submit until the
            // first one finishes.
            Button(
                onClick = { viewModel.validarCodigoCocina(codigo) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !validando,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2E7D32),
                    contentColor = Color.White,
                ),
            ) {
                // The spinner takes the label's place inside the button for as long as validation
                // runs.
                if (validando) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("ENTRAR", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
