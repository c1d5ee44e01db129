/*
 * Shows the restaurant's linking code as large text and as a QR image, and keeps it in step with
 * Firestore. On entering composition, a one-shot effect checks the code held in preferences. If
 * that code is blank, it reuses the one stored for the signed-in user or generates an unused one,
 * registers it and saves it back; otherwise it hands the existing code to
 * sincronizarCodigoRestaurante. Four pieces of Compose state (code, syncing flag, error text,
 * copied flag) decide which branch the code card draws, and the code also keys the QR content and
 * bitmap. The retry button repeats the generation path in a coroutine from rememberCoroutineScope.
 */
package com.belnovan.wesero.screens.admin

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.FirestoreService
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
//  CodigoVinculacionScreen
//  Muestra el código del restaurante en texto grande + imagen QR.
//  El administrador la comparte con los dispositivos de meseros y cocina.
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Pantalla de vinculación de dispositivos.
 *
 * - Genera (o recupera) el código del restaurante.
 * - Lo guarda en las preferencias y lo registra en Firestore
 *   para que otros dispositivos lo consulten.
 * - Muestra el código en texto grande y en imagen QR escaneable.
 */
@Composable
fun CodigoVinculacionScreen(
    onVolver: () -> Unit
) {
    val context = LocalContext.current
    // The cast assumes the application object is a RestauranteApp and throws ClassCastException
    // otherwise; preferences are read from it, and nombreRestaurante is read again on every
    // recomposition.
    val app = context.applicationContext as RestauranteApp
    val prefs = app.preferences
    val nombreRestaurante = prefs.nombreRestaurante
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // Each state is kept both as its MutableState holder and as a delegated var: the var is used
    // in this composable, while the holder is passed to helpers so they can read and write the
    // same state the UI observes.
    val codigoEstado        = remember { mutableStateOf(prefs.codigoRestaurante) }
    var codigo           by codigoEstado
    val sincronizandoEstado = remember { mutableStateOf(false) }
    var sincronizando    by sincronizandoEstado
    val errorSincEstado     = remember { mutableStateOf("") }
    var errorSinc        by errorSincEstado
    val copiadoEstado       = remember { mutableStateOf(false) }
    var copiado          by copiadoEstado

    // ── Sincronizar código con Firestore en cada entrada a la pantalla ────────
    LaunchedEffect(Unit) {
        // With no signed-in user the effect returns before setting any state, so a blank code with
        // no error keeps the card in its progress branch.
        val uid = Firebase.auth.currentUser?.uid ?: return@LaunchedEffect
        sincronizando = true
        try {
            when {
                // Caso 1: sin código local → leer el que haya en Firestore o generar uno nuevo
                codigo.isBlank() -> {
                    val fs = FirestoreService(uid)
                    // Reads the code already saved for this uid, so a device whose preferences
                    // were cleared gets the same code back instead of a new one.
                    val existente = fs.getCodigoRestaurante()
                    if (!existente.isNullOrBlank()) {
                        // Both preferences and state are updated, so the next visit takes the else
                        // branch and the QR is rebuilt from the new value.
                        prefs.codigoRestaurante = existente
                        codigo = existente
                        // An earlier visit may have stored it without registering it globally.
                        sincronizarCodigoRestaurante(nombreRestaurante, sincronizandoEstado, codigoEstado, errorSincEstado)
                    } else {
                        // Generar un código que no exista todavía y registrarlo
                        var nuevo: String
                        // Draws candidates until codigoExisteGlobal reports one unused; each
                        // attempt is one more remote lookup, and the loop has no attempt limit.
                        do { nuevo = FirestoreService.generarCodigoRestaurante() }
                        while (FirestoreService.codigoExisteGlobal(nuevo))
                        // The code is written to the user's record and the global registry before
                        // preferences and state change, so if either call throws, codigo stays
                        // blank and the card shows the error with its retry button.
                        fs.setCodigoRestaurante(nuevo)
                        FirestoreService.registrarCodigoRestaurante(
                            nuevo, uid,
                            nombreRestaurante
                        )
                        prefs.codigoRestaurante = nuevo
                        codigo = nuevo
                    }
                }

                // Caso 2: código local existente → registrarlo solo si aún no existe
                else -> {
                    sincronizarCodigoRestaurante(nombreRestaurante, sincronizandoEstado, codigoEstado, errorSincEstado)
                }
            }
        } catch (e: Exception) {
            errorSinc = "Sin conexión: verifica el internet del dispositivo"
        } finally {
            // Runs on success and failure, so the progress branch always gives way to either the
            // code or the error once the work ends.
            sincronizando = false
        }
    }

    // ── Contenido del QR: prefijo, código y nombre del restaurante ────────────
    val contenidoQr = remember(codigo) { "WESERO\n$codigo\n$nombreRestaurante" }
    // Built during composition at 600 by 600 pixels and rebuilt only when the payload changes;
    // with a blank code it is still built but not shown, since the QR card requires a non-blank
    // code.
    val qrBitmap    = remember(contenidoQr) { generarQrBitmap(contenidoQr, 600) }

    // Vertical scroll keeps the whole screen reachable on small displays, since the QR card alone
    // is 220 dp tall.
    Column(
        modifier            = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))))
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── Cabecera ──────────────────────────────────────────────────────────
        Row(
            modifier              = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // onVolver is invoked directly; any sync still running stays tied to this composition.
            IconButton(onClick = onVolver, content = ComposableSingletonsCodigoVinculacionScreen.codigoBackIcon)
            Text(
                text = "Vinculación de dispositivos",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize  = 20.sp
            )
        }

        Spacer(Modifier.height(8.dp))

        Text(
            text      = "Comparte el código o el QR con tus meseros y cocina\npara que vinculen sus dispositivos",
            color     = Color(0xFFCCAAAA),
            fontSize  = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight= 20.sp,
            modifier  = Modifier.padding(horizontal = 32.dp)
        )

        Spacer(Modifier.height(20.dp))

        // ── Tarjeta del código del restaurante ────────────────────────────────
        Card(
            modifier  = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            shape     = RoundedCornerShape(16.dp),
            colors    = CardDefaults.cardColors(containerColor = Color(0xFF0D1F0D)),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier            = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Código del restaurante",
                    color      = Color(0xFF90EE90),
                    fontSize   = 13.sp,
                    fontWeight = FontWeight.Medium
                )

                // Progress takes priority over the error. An error is shown once syncing has ended,
                // with or without a code, so a failed first visit offers the retry.
                if (sincronizando || (codigo.isBlank() && errorSinc.isBlank())) {
                    CircularProgressIndicator(
                        modifier  = Modifier.size(32.dp),
                        color     = Color(0xFF4CAF50)
                    )
                    // The label separates first-time generation from re-syncing a code the device
                    // already has.
                    Text(
                        if (codigo.isBlank()) "Generando código…" else "Sincronizando con Firestore…",
                        color    = Color(0xFF90EE90),
                        fontSize = 13.sp
                    )
                } else if (errorSinc.isNotBlank()) {
                    // Error de sincronización: ofrecer reintentar
                    Text(
                        errorSinc,
                        color     = Color(0xFFFF6B6B),
                        fontSize  = 13.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(4.dp))
                    // Clearing the error first moves the card out of the error branch right away,
                    // before the coroutine sets the syncing flag.
                    TextButton(onClick = {
                        errorSinc = ""
                        scope.launch {
                            // Forzar regeneración del código
                            sincronizando = true
                            try {
                                // This return is inside try, so finally still resets sincronizando
                                // even when no user is signed in.
                                val uid = Firebase.auth.currentUser?.uid ?: return@launch
                                val fs = FirestoreService(uid)
                                var nuevo: String
                                // Unlike the first-visit path, this does not look up the user's
                                // stored code first; it always draws a fresh candidate and
                                // replaces the code in Firestore and preferences.
                                do { nuevo = FirestoreService.generarCodigoRestaurante() }
                                while (FirestoreService.codigoExisteGlobal(nuevo))
                                fs.setCodigoRestaurante(nuevo)
                                FirestoreService.registrarCodigoRestaurante(
                                    nuevo, uid,
                                    nombreRestaurante
                                )
                                prefs.codigoRestaurante = nuevo
                                // Changing codigo re-keys contenidoQr and qrBitmap, so the QR
                                // image follows the new code.
                                codigo = nuevo
                            } catch (e: Exception) {
                                errorSinc = "Sin conexión: verifica el internet del dispositivo"
                            } finally {
                                sincronizando = false
                            }
                        }
                    }, content = ComposableSingletonsCodigoVinculacionScreen.codigoRetryText)
                } else {
                    // Badge "Activo"
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment     = Alignment.CenterVertically
                    ) {
                        // Its content comes from a shared composable lambda rather than being
                        // built inline here.
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = Color(0xFF1B5E20),
                            content = ComposableSingletonsCodigoVinculacionScreen.codigoActiveLabel
                        )
                    }

                    // Código gigante
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF1A3A1A), RoundedCornerShape(12.dp))
                            .border(2.dp, Color(0xFF4CAF50), RoundedCornerShape(12.dp))
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Monospace with wide letter spacing keeps each character of the code
                        // apart and easy to read aloud or type.
                        Text(
                            text          = codigo,
                            fontSize      = 40.sp,
                            fontWeight    = FontWeight.ExtraBold,
                            color         = Color(0xFFFFD700),
                            letterSpacing = 8.sp,
                            fontFamily    = FontFamily.Monospace
                        )
                    }

                    // Botón copiar
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(codigo))
                        copiado = true
                    }) {
                        Icon(
                            Icons.Filled.ContentCopy,
                            contentDescription = null,
                            tint     = if (copiado) Color(0xFF4CAF50) else Color(0xFFFFD700),
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (copiado) "¡Copiado!" else "Copiar código",
                            color    = if (copiado) Color(0xFF4CAF50) else Color(0xFFFFD700),
                            fontSize = 13.sp
                        )
                    }
                    // Reset copiado después de 2 seg
                    LaunchedEffect(copiado) {
                        // The copied-flag holder is passed so the helper can set it back to false.
                        reiniciarCopiado(copiadoEstado)
                    }
                } // fin else (activo sin error)
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── Separador ─────────────────────────────────────────────────────────
        Text(
            "— o muestra este QR —",
            color    = Color(0xFFCCAAAA).copy(alpha = 0.60f),
            fontSize = 12.sp
        )

        Spacer(Modifier.height(12.dp))

        // ── Imagen QR ──────────────────────────────────────────────────────────
        if (codigo.isNotBlank()) {
            Card(
                modifier  = Modifier.size(220.dp).padding(4.dp),
                shape     = RoundedCornerShape(16.dp),
                colors    = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
            ) {
                // A null bitmap means encoding threw; the spinner then stays until the payload
                // changes and a new bitmap is tried.
                if (qrBitmap != null) {
                    Image(
                        bitmap             = qrBitmap.asImageBitmap(),
                        contentDescription = "Código QR",
                        modifier           = Modifier.fillMaxSize().padding(12.dp)
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color(0xFF8B1A1A))
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Nombre del restaurante ─────────────────────────────────────────────
        Text(
            text      = nombreRestaurante.ifBlank { "Mi Restaurante" },
            color     = Color(0xFFFFD700),
            fontSize  = 15.sp,
            fontWeight= FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier  = Modifier.padding(horizontal = 32.dp)
        )

        Spacer(Modifier.height(24.dp))

        // ── Instrucciones para los meseros ────────────────────────────────────
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            shape    = RoundedCornerShape(14.dp),
            colors   = CardDefaults.cardColors(containerColor = Color(0xFF3A1515))
        ) {
            Column(
                modifier            = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "¿Cómo vincular un dispositivo?",
                    color      = Color.White,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                PasoInstruccion("1", "Abre la app Wesero en el dispositivo del mesero o cocina")
                PasoInstruccion("2", "Toca el botón MESERO o COCINA según corresponda")
                PasoInstruccion("3", "Opción A: escanea el código QR de arriba")
                // Shows the real code inline when there is one, and a generic length hint while it
                // is still blank.
                PasoInstruccion("4", "Opción B: ingresa manualmente el código de ${codigo.ifBlank { "6 caracteres" }}")
                PasoInstruccion("5", "El dispositivo quedará vinculado a este restaurante")
                PasoInstruccion("6", "A partir de ahí solo usarán su PIN para entrar")
            }
        }

        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Draws one numbered step: a 22 dp filled circle holding the number, next to the wrapped
 * instruction text, aligned at the top so multi-line text starts level with the badge.
 */
@Composable
private fun PasoInstruccion(numero: String, texto: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.Top
    ) {
        Surface(
            shape    = RoundedCornerShape(50),
            color    = Color(0xFF8B1A1A),
            modifier = Modifier.size(22.dp)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(numero, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(texto, color = Color(0xFFCCAAAA), fontSize = 13.sp, lineHeight = 18.sp)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Helper: genera bitmap QR usando ZXing
// ─────────────────────────────────────────────────────────────────────────────
private fun generarQrBitmap(contenido: String, tamPx: Int): Bitmap? {
    // Any exception from encoding or bitmap creation gives null, which the screen shows as a
    // spinner inside the QR card.
    return try {
        // Sets the quiet zone to one module instead of the library default, giving the modules
        // more room within the fixed size.
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        // Asking for tamPx in both dimensions makes the writer return a matrix already scaled to
        // the bitmap size, so each matrix cell maps to one pixel.
        val matriz = QRCodeWriter()
            .encode(contenido, BarcodeFormat.QR_CODE, tamPx, tamPx, hints)
        // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for pure
        // black and white.
        val bmp = Bitmap.createBitmap(tamPx, tamPx, Bitmap.Config.RGB_565)
        for (x in 0 until tamPx) {
            for (y in 0 until tamPx) {
                // Set cells become opaque black and clear cells opaque white; at 600 pixels that
                // is 360,000 setPixel calls, done on the thread that runs composition.
                bmp.setPixel(x, y, if (matriz[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        bmp
    } catch (_: Exception) { null }
}
