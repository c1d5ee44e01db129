/*
 * Shows a screen that links the device to a restaurant. A small state machine, EstadoVinculacion,
 * lives in remembered state and decides which block the when near the end draws. Two chips switch
 * between the camera and typing the code. Scanned text goes through interpretarQr: a code is
 * looked up by buscar through FirestoreService, and a uid goes straight to confirmation. The
 * lookup result becomes Confirmando, CodigoNoEncontrado or ErrorConexion, and each of these is
 * drawn by Aviso with its own buttons. CONFIRMAR hands the restaurant id, name and code to
 * app.inicializarYReiniciar.
 */
package com.belnovan.wesero.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.FirestoreService
import com.belnovan.wesero.data.ResultadoBusqueda
import com.belnovan.wesero.screens.ComposableSingletonsVincularDispositivoScreen as Partes
import com.belnovan.wesero.screens.mesero.VistaCamaraQr
import com.belnovan.wesero.ui.utils.rememberIsTablet
import com.belnovan.wesero.ui.utils.tabletContentMaxWidth
import kotlinx.coroutines.launch

/**
 * These three colours are shared by the chips, the text field, the buttons and the Aviso cards, so
 * changing one value restyles all of them.
 */
private val ColorAcento = Color(0xFFFFD700)
private val ColorSecund = Color(0xFFCCBBFF)
private val ColorTarjeta = Color(0xFF3D2A7A)

/**
 * Vincula este dispositivo a un restaurante con su código: escaneando el QR que muestra el
 * administrador ("WESERO\n<código>\n<nombre>") o escribiendo el código de 6 caracteres. Al
 * confirmar, guarda el restaurante y reinicia la app. [onVinculado] sale de la pantalla (Volver).
 */
@Composable
fun VincularDispositivoScreen(
    onVinculado: () -> Unit,
    abrirRolesAlFinal: Boolean = false
) {
    val context = LocalContext.current
    // The cast needs the application class to be RestauranteApp; any other class throws
    // ClassCastException on the first composition.
    val app = context.applicationContext as RestauranteApp
    // The scope is tied to this composition, so a lookup still running when the screen leaves
    // composition is cancelled and never writes estado.
    val scope = rememberCoroutineScope()
    val esTablet = rememberIsTablet()

    // The starting value Escaneando matches modoManual's starting value of false, so the camera
    // chip is selected and the camera branch is drawn together.
    var estado by remember { mutableStateOf<EstadoVinculacion>(EstadoVinculacion.Escaneando) }
    // The mode the user was in, so "Intentar de nuevo" returns to the camera or to the typed code.
    var modoManual by remember { mutableStateOf(false) }
    // This is kept apart from estado, so text typed earlier is still in the field after switching
    // to the camera and back.
    var codigoManual by remember { mutableStateOf("") }
    // Code of the restaurant being confirmed; blank when it came from a QR with a uid.
    var codigoEncontrado by remember { mutableStateOf("") }
    // The permission is read only once, when the screen enters composition. After that only the
    // launcher callback below changes it.
    var permisoCamara by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial sets false, which keeps the permission prompt and its button on screen so the user
    // can ask again.
    val lanzadorPermiso = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido -> permisoCamara = concedido }

    // Every "try again", "Volver" and "Cancelar" action inside a notice calls this, so the user
    // returns to the mode they started from rather than always to the camera.
    fun volverAlModo() {
        estado = if (modoManual) EstadoVinculacion.IngresoManual else EstadoVinculacion.Escaneando
    }

    // Setting BuscandoCodigo first draws the spinner at once and removes the camera branch from
    // composition, so VistaCamaraQr cannot deliver more reads while the lookup runs.
    fun buscar(codigo: String) {
        estado = EstadoVinculacion.BuscandoCodigo(codigo)
        scope.launch {
            // The when is used as an assigned value, so it must cover every ResultadoBusqueda
            // case; adding a case there will not compile until it is handled here.
            estado = when (val r = FirestoreService.buscarRestaurantePorCodigo(codigo)) {
                is ResultadoBusqueda.Encontrado -> {
                    // The code is stored only on success, next to Confirmando, so CONFIRMAR passes
                    // the code that actually matched.
                    codigoEncontrado = codigo
                    EstadoVinculacion.Confirmando(r.restauranteId, r.nombre)
                }
                // ErrorConexion keeps the code as codigoOrigen, so "Reintentar" repeats the same
                // lookup without asking for the code again.
                ResultadoBusqueda.NoEncontrado -> EstadoVinculacion.CodigoNoEncontrado(codigo)
                is ResultadoBusqueda.ErrorRed -> EstadoVinculacion.ErrorConexion(r.mensaje, codigo)
            }
        }
    }

    fun alLeerQr(texto: String) {
        when (val r = interpretarQr(texto)) {
            is ResultadoQr.EsCodigo -> buscar(r.codigo)
            is ResultadoQr.EsUid -> {
                // The earlier code is cleared so that a code from an earlier lookup is not passed
                // along with this uid when the user confirms.
                codigoEncontrado = ""
                estado = EstadoVinculacion.Confirmando(r.uid, r.nombre)
            }
            // The raw scanned text is kept so the notice can show what was read.
            null -> estado = EstadoVinculacion.QrInvalido(texto)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A2E), Color(0xFF2D1B69))))
    ) {
        // On a tablet the column is capped at tabletContentMaxWidth and centred by TopCenter; on a
        // phone it fills the width. verticalScroll lets tall states, such as the square camera
        // view with its text, scroll.
        Column(
            Modifier
                .then(
                    if (esTablet) Modifier.widthIn(max = tabletContentMaxWidth)
                    else Modifier.fillMaxWidth()
                )
                .fillMaxHeight()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // onVinculado is called only by this arrow and by the button shown when camera
                // permission is missing; a confirmed link goes through inicializarYReiniciar
                // instead.
                IconButton(onClick = onVinculado, content = Partes.volverIcon)
                Text("Vincular dispositivo", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // In the shown code, abrirRolesAlFinal changes only this introductory text.
            Text(
                if (abrirRolesAlFinal)
                    "Este dispositivo aún no está vinculado a un restaurante. Vincúlalo para entrar con tu rol."
                else
                    "Escanea el QR del administrador o escribe el código del restaurante.",
                color = ColorSecund,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            // Modo: cámara o código escrito
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tapping a chip also resets estado to that mode's starting state, so it drops any
                // notice or confirmation that is on screen.
                FilterChip(
                    selected = !modoManual,
                    onClick = { modoManual = false; estado = EstadoVinculacion.Escaneando },
                    label = { Text("Escanear QR") },
                    leadingIcon = Partes.escanearQrIcon,
                    colors = coloresChip()
                )
                FilterChip(
                    selected = modoManual,
                    onClick = { modoManual = true; estado = EstadoVinculacion.IngresoManual },
                    label = { Text("Ingresar código") },
                    leadingIcon = Partes.ingresarCodigoIcon,
                    colors = coloresChip()
                )
            }

            // estado is a delegated var, so it cannot be smart-cast; copying it into e lets the
            // branches read codigo, mensaje and the other fields.
            when (val e = estado) {
                EstadoVinculacion.Escaneando -> {
                    if (permisoCamara) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .background(Color.Black, RoundedCornerShape(16.dp))
                        ) {
                            // Each decoded text goes to alLeerQr; reading stops once estado leaves
                            // Escaneando, because this view is no longer composed.
                            VistaCamaraQr(Modifier.fillMaxSize()) { texto -> alLeerQr(texto) }
                        }
                        Text("Apunta la cámara al código QR", color = ColorSecund, fontSize = 13.sp)
                    } else {
                        Text(
                            "Se necesita permiso de cámara para escanear el código QR.",
                            color = Color.White,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                        // The result comes back through lanzadorPermiso's callback, which updates
                        // permisoCamara and redraws this branch with the camera.
                        Button(
                            onClick = { lanzadorPermiso.launch(Manifest.permission.CAMERA) },
                            colors = ButtonDefaults.buttonColors(containerColor = ColorAcento),
                            content = Partes.darPermisoButtonText
                        )
                        TextButton(onClick = onVinculado, content = Partes.volverSinPermisoText)
                    }
                }

                EstadoVinculacion.IngresoManual -> {
                    // The input is normalised on every change. For example, pasting "ab-12c9x"
                    // becomes "AB-12C9X" after uppercase(), "AB12C9X" after the filter, and
                    // "AB12C9" after take(6). isLetterOrDigit also accepts non-ASCII letters such
                    // as Ñ.
                    OutlinedTextField(
                        value = codigoManual,
                        onValueChange = { codigoManual = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(6) },
                        label = Partes.codigoLabel,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(
                            fontFamily = FontFamily.Monospace, fontSize = 22.sp, letterSpacing = 6.sp
                        ),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = ColorAcento,
                            unfocusedBorderColor = ColorSecund.copy(alpha = 0.4f),
                            focusedContainerColor = ColorTarjeta,
                            unfocusedContainerColor = ColorTarjeta,
                            cursorColor = ColorAcento
                        )
                    )
                    // The button is enabled only at exactly 6 characters, so buscar never receives
                    // a shorter typed code.
                    Button(
                        onClick = { buscar(codigoManual) },
                        enabled = codigoManual.length == 6,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ColorAcento,
                            contentColor = Color(0xFF1A0A2E)
                        ),
                        content = Partes.vincularButtonText
                    )
                }

                is EstadoVinculacion.BuscandoCodigo -> {
                    CircularProgressIndicator(color = ColorAcento)
                    Text("Buscando el restaurante ${e.codigo}…", color = ColorSecund, fontSize = 14.sp)
                }

                is EstadoVinculacion.QrInvalido -> Aviso(
                    titulo = "QR no válido",
                    texto = "Este código QR no es de un restaurante Wesero:\n${e.detalle}"
                ) {
                    // Goes back to the camera or to the typed code, depending on modoManual.
                    TextButton(onClick = { volverAlModo() }, content = Partes.intentarDeNuevoText)
                }

                is EstadoVinculacion.CodigoNoEncontrado -> Aviso(
                    titulo = "Restaurante no encontrado",
                    texto = "Ningún restaurante tiene el código ${e.codigo}. Verifícalo con el administrador."
                ) {
                    TextButton(onClick = { volverAlModo() }, content = Partes.intentarDeNuevoText)
                }

                is EstadoVinculacion.ErrorConexion -> Aviso(
                    titulo = "Sin conexión",
                    texto = e.mensaje,
                    color = Color(0xFF5C1A1A)
                ) {
                    // "Volver" returns to the mode, while "Reintentar" stays in the flow and looks
                    // up e.codigoOrigen again.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextButton(onClick = { volverAlModo() }, content = Partes.volverErrorText)
                        Button(
                            onClick = { buscar(e.codigoOrigen) },
                            colors = ButtonDefaults.buttonColors(containerColor = ColorAcento),
                            content = Partes.reintentarButtonText
                        )
                    }
                }

                is EstadoVinculacion.Confirmando -> Aviso(
                    titulo = "Restaurante encontrado",
                    texto = "¿Vincular este dispositivo a este restaurante?",
                    color = Color(0xFF1B3A1B)
                ) {
                    // A QR with no third line, or a lookup that returned a blank name, shows the
                    // fallback "Restaurante".
                    Text(
                        e.nombre.ifBlank { "Restaurante" },
                        color = ColorAcento,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.size(4.dp))
                    // codigoEncontrado is blank when this confirmation came from a QR with a uid,
                    // and it is the looked-up code otherwise.
                    Button(
                        onClick = {
                            app.inicializarYReiniciar(context, e.restauranteId, e.nombre, codigoEncontrado)
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ColorAcento,
                            contentColor = Color(0xFF1A0A2E)
                        )
                    ) {
                        Text("CONFIRMAR", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    // Leaves without linking and returns to the mode the user came from.
                    TextButton(onClick = { volverAlModo() }) {
                        Text("Cancelar", color = ColorSecund)
                    }
                }
            }
        }
    }
}

/**
 * Unselected chips use ColorSecund for the label and icon. The selected chip gets the accent
 * background with a dark label and icon.
 */
@Composable
private fun coloresChip() = FilterChipDefaults.filterChipColors(
    labelColor = ColorSecund,
    iconColor = ColorSecund,
    selectedContainerColor = ColorAcento,
    selectedLabelColor = Color(0xFF1A0A2E),
    selectedLeadingIconColor = Color(0xFF1A0A2E)
)

/**
 * One card layout serves every notice state. color defaults to ColorTarjeta; the error and
 * confirmation states pass their own shades. acciones is drawn last, under the two texts.
 */
@Composable
private fun Aviso(
    titulo: String,
    texto: String,
    color: Color = ColorTarjeta,
    acciones: @Composable () -> Unit
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = color) {
        Column(
            Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(titulo, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(texto, color = ColorSecund, fontSize = 13.sp, textAlign = TextAlign.Center)
            acciones()
        }
    }
}

/**
 * "WESERO\n<código>\n<nombre>" (o el código solo) da [ResultadoQr.EsCodigo]; con un uid en lugar del
 * código, [ResultadoQr.EsUid]. Cualquier otro texto no es un QR de vinculación (null).
 */
private fun interpretarQr(texto: String): ResultadoQr? {
    // The whole text is trimmed and then each line is trimmed; lines() splits on \n, \r\n or \r.
    // For example, "WESERO\r\nab12cd\r\nMi Restaurante " gives ["WESERO", "ab12cd", "Mi
    // Restaurante"].
    val lineas = texto.trim().lines().map { it.trim() }
    val formatoCodigo = Regex("[A-Za-z0-9]{6}")
    // A single line of exactly 6 ASCII letters or digits is accepted without the header,
    // uppercased, and given an empty name.
    if (lineas.size == 1 && formatoCodigo.matches(lineas[0])) {
        return ResultadoQr.EsCodigo(lineas[0].uppercase(), "")
    }
    // Otherwise the first line must be exactly "WESERO", matching case, followed by at least one
    // more line.
    if (lineas.size < 2 || lineas[0] != "WESERO") return null
    // The name is the optional third line; any lines after it are ignored.
    val nombre = lineas.getOrElse(2) { "" }
    return when {
        // The 6-character pattern is checked first. For example, "ab12cd" becomes the code
        // "AB12CD". A run of 20 or more letters and digits is a uid and keeps its original case. A
        // length from 7 to 19, or any other character, gives null.
        formatoCodigo.matches(lineas[1]) -> ResultadoQr.EsCodigo(lineas[1].uppercase(), nombre)
        Regex("[A-Za-z0-9]{20,}").matches(lineas[1]) -> ResultadoQr.EsUid(lineas[1], nombre)
        else -> null
    }
}
