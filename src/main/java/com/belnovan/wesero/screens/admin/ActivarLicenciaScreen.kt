/*
 * Renders the licence activation form: the user types a key, sees the current plan when the
 * subscription is in force, and submits the key through SuscripcionViewModel. Three view-model
 * flows drive the screen: activandoLicencia switches the button between idle and busy,
 * mensajeActivacion shows a message under the field, and suscripcion supplies the plan card. The
 * key lives only in local state until the button hands it to activarLicencia. Its callback calls
 * onActivada only when the result is true, and onVolver is wired to the back button.
 */
package com.belnovan.wesero.screens.admin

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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnovan.wesero.licencia.PlanLicencia
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Introducción (o revisión) de clave Wesero — solo administrador con sesión. */
@Composable
fun ActivarLicenciaScreen(
  onVolver: () -> Unit,
  onActivada: () -> Unit = {},
  viewModel: SuscripcionViewModel,
) {
  // Starts empty, so the button stays disabled until something non-blank is typed; remember keeps
  // it across recompositions but not across configuration changes.
  var clave by remember { mutableStateOf("") }
  // Each value is read straight from collectAsState, so any emission from these flows recomposes
  // this whole screen.
  val activando = viewModel.activandoLicencia.collectAsState().value
  val mensaje = viewModel.mensajeActivacion.collectAsState().value
  val estado = viewModel.suscripcion.collectAsState().value
  // Used to hide the keyboard both on the keyboard's Done action and before submitting.
  val focus = LocalFocusManager.current

  Box(
    Modifier
      .fillMaxSize()
      .background(
        Brush.verticalGradient(
          listOf(Color(0xFF1A0A0A), Color(0xFF2C1010)),
        ),
      ),
  ) {
    // Scrolls vertically so the long help text, card and button remain reachable when the soft
    // keyboard takes up space.
    Column(
      Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(20.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        IconButton(onClick = onVolver, content = ComposableSingletonsActivarLicenciaScreen.activarLicenciaBackIcon)
        Text(
          "Activar licencia",
          color = Color.White,
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.padding(start = 4.dp),
        )
      }
      Spacer(Modifier.height(16.dp))
      Text(
        "Introduce la clave que te proporcionó Wesero. Debes estar iniciado sesión como administrador del restaurante (la misma cuenta con la que gestionas el negocio).",
        color = Color(0xFFCCAAAA),
        fontSize = 13.sp,
        lineHeight = 19.sp,
      )
      Spacer(Modifier.height(20.dp))
      // The card appears only when a snapshot exists and vigente is true; a null or expired
      // snapshot shows nothing here, and the field follows directly.
      estado?.let { snap ->
        if (snap.vigente) {
          Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF1B3A1B),
          ) {
            Column(Modifier.padding(14.dp)) {
              Text("Plan actual: ${PlanLicencia.etiqueta(snap.plan)}", color = Color(0xFF81C784), fontWeight = FontWeight.SemiBold)
              // Treats fechaVencimientoMillis as epoch milliseconds and formats it as dd/MM/yyyy
              // with the device's default locale and time zone, building a new formatter on every
              // composition.
              Text(
                "Vigencia hasta: ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                  .format(Date(snap.fechaVencimientoMillis))}",
                color = Color(0xFFC8E6C9),
                fontSize = 12.sp,
              )
            }
          }
          Spacer(Modifier.height(16.dp))
        }
      }
      // Characters capitalization only asks the soft keyboard for upper case and does not
      // transform the text, so clave can still hold lower-case letters; Done just clears focus and
      // does not submit.
      OutlinedTextField(
        value = clave,
        onValueChange = { clave = it },
        modifier = Modifier.fillMaxWidth(),
        label = ComposableSingletonsActivarLicenciaScreen.activarLicenciaKeyLabel,
        leadingIcon = ComposableSingletonsActivarLicenciaScreen.activarLicenciaKeyIcon,
        keyboardOptions = KeyboardOptions(
          capitalization = KeyboardCapitalization.Characters,
          imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
          focusedTextColor = Color.White,
          unfocusedTextColor = Color.White,
          cursorColor = Color(0xFFFFD700),
          focusedBorderColor = Color(0xFFFFD700),
          unfocusedBorderColor = Color(0xFF6B4040),
          focusedLabelColor = Color(0xFFFFD700),
          unfocusedLabelColor = Color(0xFF9A7070),
        ),
      )
      // Shown whenever the view model holds a non-null message, whether or not an activation is
      // running.
      mensaje?.let { m ->
        Spacer(Modifier.height(12.dp))
        Text(m, color = Color(0xFFFF8A80), fontSize = 13.sp, textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth())
      }
      Spacer(Modifier.height(20.dp))
      // Enabled only while no activation is running and the key is not blank, so a key of only
      // spaces keeps it disabled; the text is passed untrimmed, and a false result leaves the user
      // on this screen.
      Button(
        onClick = {
          focus.clearFocus()
          viewModel.activarLicencia(clave) { ok -> if (ok) onActivada() }
        },
        modifier = Modifier
          .fillMaxWidth()
          .height(50.dp),
        enabled = !activando && clave.isNotBlank(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = Color(0xFFFFD700),
          contentColor = Color(0xFF2C0A0A),
          disabledContainerColor = Color(0xFF3A2020),
        ),
      ) {
        // While busy, a spinner in the content colour precedes the label, so the disabled button
        // still shows progress.
        if (activando) {
          CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFF2C0A0A), strokeWidth = 2.dp)
          Spacer(Modifier.width(10.dp))
        }
        Text(if (activando) "Activando…" else "Activar", fontWeight = FontWeight.Bold)
      }
      // Bottom margin so the button does not sit against the screen edge when scrolled to the end.
      Spacer(Modifier.height(24.dp))
    }
  }
}
