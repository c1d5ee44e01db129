/*
 * Lets a staff user scan a code, resolve it to a staff member through AsistenciaViewModel, and
 * record an attendance entry of a chosen type. Each scan from ScannerQrScreen goes to
 * resolverCodigoTrasEscanear, and the result, kept in local state, picks one of three dialogs. The
 * choose-type dialog calls registrar with the registrar identity passed into the screen. The view
 * model's resultadoRegistro flow drives the saving and error display, and a successful save clears
 * both that flow's result and the local result, which closes the dialog.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia
import com.belnovan.wesero.screens.mesero.ScannerQrScreen
import com.belnovan.wesero.viewmodels.AsistenciaViewModel
import com.belnovan.wesero.viewmodels.EscaneoAsistenciaResultado
import com.belnovan.wesero.viewmodels.ResultadoRegistroAsistencia
import kotlinx.coroutines.launch

/**
 * Escáner de asistencia: reutiliza la pantalla de escaneo QR del mesero y registra el tipo de asistencia elegido.
 */
@Composable
fun EscanerAsistenciaScreen(
    registradorRol: String,
    registradorId: String,
    registradorNombre: String,
    onVolver: () -> Unit,
    viewModel: AsistenciaViewModel = viewModel()
) {
    // This scope is tied to the composition, so a resolution still running is cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // A null value means no dialog is shown; only a resolved scan sets it, and the dialogs or a
    // successful save clear it.
    var resultado by remember { mutableStateOf<EscaneoAsistenciaResultado?>(null) }
    // Blocks overlapping scans and controls the "Buscando..." overlay.
    var procesando by remember { mutableStateOf(false) }
    val registro by viewModel.resultadoRegistro.collectAsState()

    // Runs again each time registro changes, but acts only on Exitoso. Other states, such as
    // Error, leave the type dialog open so it can show them.
    LaunchedEffect(registro) {
        if (registro is ResultadoRegistroAsistencia.Exitoso) {
            viewModel.resetearResultadoRegistro()
            resultado = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        ScannerQrScreen(
            onCodigo = { codigo ->
                // Ignora lecturas mientras se resuelve el código anterior
                if (!procesando) {
                    procesando = true
                    // The flag is cleared only after the result is stored, so the dialog for this
                    // code is chosen before another scan is accepted.
                    scope.launch {
                        resultado = viewModel.resolverCodigoTrasEscanear(codigo)
                        procesando = false
                    }
                }
            },
            onVolver = onVolver
        )
        // Drawn after the scanner inside the same Box, so it sits on top of the camera view while
        // a code is being resolved.
        if (procesando) {
            Box(Modifier.fillMaxSize().align(Alignment.Center), contentAlignment = Alignment.Center) {
                Surface(color = Color.Black.copy(alpha = 0.45f)) {
                    Row(
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp, color = Color.White)
                        Text("Buscando...", color = Color.White, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    // Binding r gives each branch a smart-cast value with the fields it reads; at most one dialog
    // is shown at a time.
    when (val r = resultado) {
        is EscaneoAsistenciaResultado.ElegirTipo -> {
            // Closing resets the view model's result as well as the local one, so the next scanned
            // person does not open the dialog with this attempt's error or state.
            DialogoTipoAsistencia(
                mesero = r.personal,
                tipos = r.tipos,
                registro = registro,
                onCerrar = {
                    viewModel.resetearResultadoRegistro()
                    resultado = null
                },
                onElegir = { tipo ->
                    viewModel.registrar(
                        personal = r.personal,
                        tipo = tipo,
                        registradoPorRol = registradorRol,
                        registradoPorId = registradorId,
                        registradoPorNombre = registradorNombre
                    )
                }
            )
        }
        is EscaneoAsistenciaResultado.JornadaCompleta -> {
            // Only informs the user: nothing is registered, and either dismissing or pressing the
            // button returns to scanning.
            AlertDialog(
                onDismissRequest = { resultado = null },
                confirmButton = {
                    TextButton(onClick = { resultado = null }) { Text("Entendido") }
                },
                title = { Text("Jornada completa") },
                text = { Text("${r.personal.nombre} ya tiene la salida de jornada registrada hoy.") }
            )
        }
        is EscaneoAsistenciaResultado.CodigoInvalido -> {
            // Also registers nothing; it clears the result so the next scan can open a new dialog.
            AlertDialog(
                onDismissRequest = { resultado = null },
                confirmButton = {
                    TextButton(onClick = { resultado = null }) { Text("Cerrar") }
                },
                title = { Text("No se reconoció el código") },
                text = {
                    Text(
                        "Debe ser el QR de un personal del catálogo biométrico o el número " +
                            "de gafete de un mesero. Revisa que el código sea correcto."
                    )
                }
            )
        }
        // No pending result, so only the scanner is shown.
        null -> Unit
    }
}

/**
 * Shows one button per allowed type. While registro is Guardando, every button is disabled and
 * dismissal is ignored, so the dialog cannot close during a save. After an Error, the message
 * appears below the buttons and they are enabled again for a retry. With an empty tipos list, only
 * the prompt and Cerrar are shown.
 */
@Composable
private fun DialogoTipoAsistencia(
    mesero: Mesero,
    tipos: List<TipoRegistroAsistencia>,
    registro: ResultadoRegistroAsistencia?,
    onCerrar: () -> Unit,
    onElegir: (TipoRegistroAsistencia) -> Unit
) {
    val guardando = registro is ResultadoRegistroAsistencia.Guardando
    // Any other state, including null or Exitoso, yields a null message and no error text.
    val error = (registro as? ResultadoRegistroAsistencia.Error)?.mensaje

    AlertDialog(
        onDismissRequest = { if (!guardando) onCerrar() },
        confirmButton = {
            TextButton(onClick = onCerrar, enabled = !guardando) { Text("Cerrar") }
        },
        title = {
            Text(mesero.nombre, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Elige el registro a guardar:", fontSize = 14.sp)
                tipos.forEach { tipo ->
                    Button(
                        onClick = { onElegir(tipo) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !guardando
                    ) {
                        Text(tipo.etiqueta())
                    }
                }
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                if (guardando) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    )
}
