/*
 * Shows an admin screen where a restaurant logo is previewed and replaced by picking an image from
 * the system photo picker and passing it to ConfigViewModel.subirLogo. Two StateFlows drive the
 * UI: logoUrl feeds the preview and button label, and estadoLogo is reduced to the flags subiendo,
 * exitoso and errorMsg. Those flags choose between the success banner, the error banner and the
 * hint card, and they lock the button. A pressed button resets the state, opens the picker and
 * uploads any chosen Uri. After a success a LaunchedEffect clears the state again, and HintRow
 * draws the bulleted hint lines.
 */
package com.belnovan.wesero.screens.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.ui.components.LogoCircular3D
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.EstadoSubida
import kotlinx.coroutines.delay

@Composable
fun LogoRestauranteScreen(
    onVolver: () -> Unit,
    model: ConfigViewModel = viewModel()
) {
    // collectAsState recomposes the screen on every emission, so a new logoUrl shows in the
    // preview and the button label without further wiring.
    val logoUrl by model.logoUrl.collectAsState()
    val estado  by model.estadoLogo.collectAsState()

    // Only one EstadoSubida subtype can match, so at most one of these three values is active.
    // errorMsg uses a safe cast and is null for every state other than Error.
    val subiendo  = estado is EstadoSubida.Subiendo
    val exitoso   = estado is EstadoSubida.Exitoso
    val errorMsg  = (estado as? EstadoSubida.Error)?.mensaje

    // Keyed on exitoso, so it restarts when the flag flips. After a success at t=0, resetEstado
    // runs at t=2200 ms, which hides the banner and brings back the hint card. If the state leaves
    // Exitoso sooner, the effect is cancelled and the delayed reset is skipped.
    LaunchedEffect(exitoso) {
        if (exitoso) {
            delay(2200)
            model.resetEstado()
        }
    }

    // The picker yields null when the user backs out without choosing, and that case is ignored,
    // so cancelling leaves the current state unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) model.subirLogo(uri)
    }

    // Fills the whole screen with a vertical gradient; the inner columns are laid out on top of
    // it.
    Box(
        modifier         = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010)))
        ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier            = Modifier.fillMaxSize(),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── HEADER ────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = onVolver) {
                    Icon(Icons.Filled.ArrowBack, "Volver", tint = Color.White)
                }
                // weight(1f) gives the title block all the width left after the back button, so
                // long titles wrap instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Logo del Restaurante", color = Color.White,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Personalización de la pantalla de inicio",
                        color = Color(0xFF9A7070), fontSize = 12.sp)
                }
            }
            // Separates the fixed header from the scrolling content below; only the inner column
            // scrolls.
            HorizontalDivider(color = Color(0xFF8B1A1A))

            // ── CONTENIDO ─────────────────────────────────────────────
            Column(
                modifier            = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement   = Arrangement.spacedBy(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Together with spacedBy(28.dp), this puts a 36 dp gap above the preview, because
                // the arrangement also adds its spacing after this spacer.
                Spacer(Modifier.height(8.dp))

                // Preview del logo actual
                LogoCircular3D(
                    logoUrl           = logoUrl,
                    sizeDp            = 150.dp,
                    mostrarIndicador  = subiendo
                )

                // ── ESTADO: Éxito ─────────────────────────────────────
                if (exitoso) {
                    // Shown only while the state is Exitoso, which lasts about 2.2 seconds because
                    // of the LaunchedEffect above.
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF1B4A1B)) {
                        Row(
                            modifier              = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment     = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(Icons.Filled.CheckCircle, null,
                                tint = Color.White, modifier = Modifier.size(18.dp))
                            Text("¡Logo actualizado correctamente!",
                                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // ── ESTADO: Error ─────────────────────────────────────
                if (errorMsg != null) {
                    // errorMsg is already non-null here, so it is passed straight to Text. The
                    // banner stays until the next button press calls resetEstado.
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF4A1010)) {
                        Text(
                            text      = errorMsg,
                            modifier  = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color     = Color(0xFFFF6B6B),
                            fontSize  = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // ── ESTADO INICIAL ────────────────────────────────────
                if (!exitoso && errorMsg == null) {
                    // Rendered when there is neither success nor error, which includes the
                    // Subiendo state, so the hints stay visible during an upload.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape    = RoundedCornerShape(14.dp),
                        colors   = CardDefaults.cardColors(containerColor = Color(0xFF3A1515))
                    ) {
                        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Tamaño recomendado", color = Color(0xFFAAAAAA),
                                fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            HorizontalDivider(color = Color(0xFF3A3A5C))
                            // Each hint is plain text handed to HintRow. The card itself does not
                            // check the picked image against these limits.
                            HintRow("Formato PNG con fondo transparente")
                            HintRow("Resolución mínima: 400 × 400 px")
                            HintRow("El logo se recorta en círculo automáticamente")
                            HintRow("Se guarda en Firebase Storage y aparece instantáneamente")
                        }
                    }
                }

                // ── BOTÓN SUBIR ───────────────────────────────────────
                Button(
                    onClick  = {
                        if (!subiendo) { model.resetEstado(); launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled  = !subiendo,
                    shape    = RoundedCornerShape(14.dp),
                    colors   = ButtonDefaults.buttonColors(
                        containerColor         = Color(0xFF8B1A1A),
                        contentColor           = Color.White,
                        disabledContainerColor = Color(0xFF4A1010)
                    )
                ) {
                    // Uploads are blocked twice: enabled=!subiendo disables the button, and
                    // onClick checks subiendo again. The onClick handler calls resetEstado before
                    // opening the picker, so an old error banner is gone while the user picks.
                    if (subiendo) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Subiendo logo…", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    } else {
                        Icon(Icons.Filled.AddAPhoto, null, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        // isNullOrBlank counts both a null and a blank URL as having no logo. In
                        // that case the label reads "Subir Logo"; any other value gives "Cambiar
                        // Logo".
                        Text(
                            if (logoUrl.isNullOrBlank()) "Subir Logo" else "Cambiar Logo",
                            fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp
                        )
                    }
                }

                // Uses the same isNullOrBlank test as the button label, so this note and "Cambiar
                // Logo" always appear together.
                if (!logoUrl.isNullOrBlank()) {
                    Text(
                        "El logo actual se mostrará hasta que subas uno nuevo.",
                        color     = Color(0xFF6B4040), fontSize = 11.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Adds bottom room so the last item is not flush against the screen edge when
                // scrolled to the end.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Draws one bullet line in the hint card. The bullet and the text are separate Text nodes, so long
 * text wraps in its own column instead of under the bullet.
 */
@Composable
private fun HintRow(text: String) {
    // Alignment.Top keeps the bullet level with the first line when the hint text wraps onto
    // several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text("•", color = Color(0xFF8B1A1A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(text, color = Color(0xFFCCAAAA), fontSize = 12.sp)
    }
}
