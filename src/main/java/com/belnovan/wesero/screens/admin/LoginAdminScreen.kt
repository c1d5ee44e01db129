/*
 * Entry screen for the administrator. On first composition it checks whether the current Firebase
 * session is the restaurant's own account. If it is, the screen offers to go straight into the
 * panel, after the restaurant code is registered again. Otherwise it asks the user to sign in. The
 * email/Google option is always shown, while the supervisor and administrativo options appear only
 * when the caller's flags allow them. On tablets the content is capped in width and centered.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.ui.utils.rememberIsTablet
import com.belnovan.wesero.ui.utils.tabletContentMaxWidth
import com.belnovan.wesero.viewmodels.AuthViewModel
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * Acceso del administrador. El restaurante es la cuenta del administrador (restauranteId = uid), así
 * que la sesión de Firebase se reconoce como administrador cuando es esa misma cuenta; entonces se
 * puede entrar al panel directamente. Sin esa sesión se inicia con correo (o Google).
 */
@Composable
fun LoginAdminScreen(
    onAdmin: () -> Unit,
    onBack: () -> Unit,
    onEmail: () -> Unit,
    onSupervisor: () -> Unit,
    supervisorDesdeLogin: Boolean,
    onAdministrativo: () -> Unit,
    administrativoDesdeLogin: Boolean,
    model: AuthViewModel = viewModel()
) {
    // The application object must be a RestauranteApp, or this cast throws. Its preferences supply
    // the stored restauranteId and restaurant name used below.
    val app = LocalContext.current.applicationContext as RestauranteApp
    val esTablet = rememberIsTablet()
    // An anonymous session (every device starts with one) or another account is not the admin.
    val usuario = remember {
        // remember has no key, so the check runs once, when the screen enters composition. A
        // sign-in or sign-out made while the screen stays composed is not picked up until the
        // screen is composed again. With no user, usuario is null.
        Firebase.auth.currentUser?.takeIf { !it.isAnonymous && it.uid == app.preferences.restauranteId }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
    ) {
        // On tablets the width is capped at tabletContentMaxWidth and the column is centered at
        // the top. On phones it fills the width. The whole column scrolls, with padding applied
        // inside the scroll.
        Column(
            Modifier
                .then(
                    if (esTablet) Modifier.widthIn(max = tabletContentMaxWidth)
                    else Modifier.fillMaxWidth()
                )
                .fillMaxHeight()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
                }
                Text("Administrador", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(16.dp))
            Icon(
                Icons.Filled.AdminPanelSettings,
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = Color(0xFFFFD700)
            )

            if (usuario != null) {
                // The label uses the email, then the display name, then the stored restaurant
                // name, whichever is found first.
                Text(
                    "Sesión iniciada como\n${usuario.email ?: usuario.displayName ?: app.preferences.nombreRestaurante}",
                    color = Color(0xFFCCAAAA),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                // The name passed on is the stored restaurant name when it is not blank. Otherwise
                // it is the display name, then the email, then "Mi Restaurante". For example, with
                // a blank stored name, no display name and an email, the email is used.
                Button(
                    onClick = {
                        // Registers the restaurant code again if it went missing, then opens the panel.
                        // After a sign-in on an unlinked device no name is stored; it falls back as the sign-ins do.
                        model.asegurarCodigoSiAdmin(usuario.uid, app.preferences.nombreRestaurante.ifBlank { usuario.displayName ?: usuario.email ?: "Mi Restaurante" })
                        onAdmin()
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFD700),
                        contentColor = Color(0xFF2C0A0A)
                    )
                ) {
                    Text("ENTRAR AL PANEL", fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            } else {
                Text(
                    "Inicia sesión con la cuenta del restaurante o crea una nueva.",
                    color = Color(0xFFCCAAAA),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }

            // Both labels lead to the same onEmail sign-in. With an admin session the option is
            // worded as switching to another account.
            OpcionAcceso(
                icon = Icons.Filled.Email,
                texto = if (usuario != null) "Usar otra cuenta" else "Correo o Google",
                onClick = onEmail
            )
            // The supervisor entry follows the licence (supervisorDesdeLoginAdmin).
            if (supervisorDesdeLogin) {
                OpcionAcceso(icon = Icons.Filled.SupervisorAccount, texto = "Supervisor", onClick = onSupervisor)
            }
            // The administrativo entry follows the licence too (administrativo).
            if (administrativoDesdeLogin) {
                OpcionAcceso(icon = Icons.Filled.Badge, texto = "Administrativo", onClick = onAdministrativo)
            }
        }
    }
}

/**
 * An outlined full-width entry with a gold icon followed by its label. It is used for each
 * alternative way in: email, supervisor and administrativo.
 */
@Composable
private fun OpcionAcceso(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    texto: String,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
    ) {
        Icon(icon, contentDescription = null, tint = Color(0xFFFFD700))
        Spacer(Modifier.width(10.dp))
        Text(texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
