/*
 * Shows a logged-in administrative staff member their name, a notice that a supervisor or
 * administrator records their entry and exit by scanning their code, and one button that calls
 * `onSalir`. It holds no state: everything shown comes from its two parameters.
 */
package com.belnovan.wesero.screens.personal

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
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Panel del personal administrativo tras iniciar sesión: su nombre y la salida al menú.
 */
@Composable
fun PanelAdministrativoScreen(
    administrativoNombre: String,
    onSalir: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A1A2E), Color(0xFF16213E)))),
    ) {
        // The column is centred in the full-screen box. It fills the width less 40dp on each side,
        // so the button spans that width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative only: a null description lets screen readers skip the icon.
            Icon(
                imageVector = Icons.Filled.Badge,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color(0xFF9FA8DA),
            )
            Text(
                "Área administrativa",
                color = Color(0xFF9FA8DA),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Long names wrap and stay centred.
            Text(
                administrativoNombre,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "El registro de entrada y salida lo realiza el supervisor o el administrador escaneando tu código.",
                color = Color(0xFF8A90B8),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // The only action on the screen; what leaving does is decided by the caller's
            // `onSalir`.
            Button(
                onClick = onSalir,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF303F6C),
                    contentColor = Color(0xFF9FA8DA),
                ),
            ) {
                Text("Salir", fontWeight = FontWeight.Bold)
            }
        }
    }
}
