/*
 * Draws a login and sign-up screen on a purple gradient and sends each attempt to AuthViewModel:
 * the email form calls iniciarSesion, the sign-up form calls registrar, and the Google button runs
 * a Credential Manager request whose ID token goes to procesarGoogleSignIn. Control leaves the
 * screen only through these callbacks. Results come back only through the view model's estado
 * flow, which the forms read to disable their fields, show a spinner or print an Error message.
 * Switching tabs flips a local esRegistro flag and also calls resetEstado on the view model. Each
 * form keeps its typed text in its own remembered state, not in the screen.
 */
package com.belnovan.wesero.screens.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.launch
import com.belnovan.wesero.ui.utils.rememberIsTablet
import com.belnovan.wesero.ui.utils.tabletContentMaxWidth
import com.belnovan.wesero.viewmodels.AuthViewModel
import com.belnovan.wesero.viewmodels.EstadoAuth

// ─────────────────────────────────────────────────────────────────────────────
//  Colores locales
// ─────────────────────────────────────────────────────────────────────────────
private val ColorFondo1   = Color(0xFF1A0A2E)
private val ColorFondo2   = Color(0xFF2D1B69)
private val ColorAcento   = Color(0xFFFFD700)
private val ColorTexto    = Color.White
private val ColorSecund   = Color(0xFFCCBBFF)
/**
 * Used as the background of the tab row, the container of every text field and, at half alpha, the
 * container of a disabled field.
 */
private val ColorInput    = Color(0xFF3D2A7A)
/**
 * Used for the error texts, the error border of a field and the lock icon on the confirm field
 * when the two passwords differ.
 */
private val ColorError    = Color(0xFFFF6B6B)

// ─────────────────────────────────────────────────────────────────────────────
//  Pantalla principal — Google + Email/Contraseña
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun LoginEmailScreen(
    modoRegistro: Boolean = false,
    model: AuthViewModel  = viewModel(),
    onExitoso: () -> Unit = {}
) {
    // Seeded from modoRegistro only on first composition, because remember has no key. If the
    // caller later passes a different modoRegistro, it does not switch the tab; only the tab
    // buttons change it afterwards.
    var esRegistro by remember { mutableStateOf(modoRegistro) }
    // collectAsState recomposes the screen on each new value the view model emits. Both forms and
    // the Google button derive their enabled and loading looks from this one value.
    val estado     by model.estado.collectAsState()
    // The same Context is handed to every view model call (registrar, iniciarSesion,
    // procesarGoogleSignIn).
    val contexto   = androidx.compose.ui.platform.LocalContext.current
    // This flag only drives the Google button's enabled state. Each form computes its own copy
    // from the estado it receives.
    val cargando   = estado is EstadoAuth.Cargando
    val esTablet   = rememberIsTablet()

    // Exitoso only arrives when the account is the one this device is already linked to (any other
    // account restarts the app), so it opens the admin panel.
    LaunchedEffect(estado) {
        // The effect is keyed on estado, so it reruns only when a new state value arrives, not on
        // every recomposition. onExitoso therefore fires once per change into Exitoso.
        if (estado is EstadoAuth.Exitoso) onExitoso()
    }

    // The launcher returns a plain click handler. A cancelled chooser reports an empty string,
    // which the isNotBlank check drops, so closing the chooser leaves the current state untouched
    // instead of showing an error.
    val lanzadorGoogle = rememberLanzadorGoogle(
        onToken = { idToken -> model.procesarGoogleSignIn(idToken, contexto) },
        onError = { msg -> if (msg.isNotBlank()) model.setError(msg) }
    )

    // The outer Box paints the full-screen gradient. The Column inside is pinned to TopCenter, so
    // on a tablet, where its width is capped, it stays horizontally centred. verticalScroll lets
    // the whole form scroll when the keyboard or a short screen leaves too little height.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ColorFondo1, ColorFondo2)))
    ) {
        // Contenido centrado y con ancho máximo en tablets
        Column(
            Modifier
                .then(
                    if (esTablet) Modifier.widthIn(max = tabletContentMaxWidth)
                    else Modifier.fillMaxWidth()
                )
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp)
                .align(Alignment.TopCenter),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Spacer(Modifier.height(64.dp))

            // Logo
            Box(
                Modifier
                    .size(96.dp)
                    .background(
                        Brush.radialGradient(listOf(Color(0xFF6B3FA0), Color(0xFF3D2A7A))),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The null content description marks the logo as decorative for accessibility
                // services.
                Icon(Icons.Filled.Restaurant, null, Modifier.size(52.dp), ColorAcento)
            }

            Spacer(Modifier.height(24.dp))
            Text("Wesero", color = ColorAcento, fontSize = 36.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
            Text(
                "Sistema de gestión para restaurantes",
                color     = ColorSecund,
                fontSize  = 13.sp,
                textAlign = TextAlign.Center,
                modifier  = Modifier.padding(top = 4.dp, bottom = 32.dp)
            )

            // Tabs iniciar sesión / crear cuenta
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(ColorInput, RoundedCornerShape(12.dp))
                    .padding(4.dp)
            ) {
                // Each tab sets the mode and also calls resetEstado. A tab that is already
                // selected still triggers resetEstado when tapped again.
                TabBoton("Iniciar sesión", !esRegistro, Modifier.weight(1f)) {
                    esRegistro = false; model.resetEstado()
                }
                TabBoton("Crear cuenta", esRegistro, Modifier.weight(1f)) {
                    esRegistro = true; model.resetEstado()
                }
            }

            Spacer(Modifier.height(24.dp))

            // Formulario animado
            AnimatedContent(
                targetState    = esRegistro,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label          = "modo_auth"
            ) { mostrarRegistro ->
                if (mostrarRegistro) {
                    // AnimatedContent keys each branch on the mode. When the user switches tabs,
                    // the hidden form leaves the composition once the fade ends, so coming back
                    // shows that form with empty fields. The lambda reorders nothing: registrar
                    // gets email, password, name, plus the context.
                    FormularioRegistro(estado) { email, pass, nombre ->
                        model.registrar(email, pass, nombre, contexto)
                    }
                } else {
                    // Login submits whatever the two fields hold. This form does no checks of its
                    // own before calling iniciarSesion.
                    FormularioLogin(estado) { email, pass ->
                        model.iniciarSesion(email, pass, contexto)
                    }
                }
            }

            // Separador
            Spacer(Modifier.height(20.dp))
            // The "o" separator sits between the email form and the Google button, which is
            // disabled while a request is loading.
            SeparadorO()

            Spacer(Modifier.height(16.dp))

            // ── Botón Google ─────────────────────────────────────────────
            BotonGoogle(onClick = lanzadorGoogle, enabled = !cargando)

            Spacer(Modifier.height(24.dp))
            // A static footer at reduced opacity, with a fixed line height so the two lines keep
            // their spacing.
            Text(
                "Cada restaurante tiene sus propios datos aislados.\n" +
                "Tu información nunca se mezcla con otros.",
                color     = ColorSecund.copy(alpha = 0.7f),
                fontSize  = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
            Spacer(Modifier.height(32.dp))
        }   // Column
    }       // Box exterior (gradiente)
}

// ── Tab button ────────────────────────────────────────────────────────────────
@Composable private fun TabBoton(
    texto: String, seleccionado: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit
) {
    // The selected tab is filled with the accent colour. The unselected one is transparent, so the
    // row's ColorInput background shows through. Elevation is zero so neither tab casts a shadow
    // inside the row.
    Button(
        onClick  = onClick,
        modifier = modifier.height(40.dp),
        colors   = ButtonDefaults.buttonColors(
            containerColor         = if (seleccionado) ColorAcento else Color.Transparent,
            contentColor           = if (seleccionado) Color(0xFF1A0A2E) else ColorSecund
        ),
        shape     = RoundedCornerShape(8.dp),
        elevation = ButtonDefaults.buttonElevation(0.dp)
    ) {
        // Bold weight marks the selected tab in addition to its fill colour.
        Text(texto, fontSize = 13.sp,
            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal)
    }
}

// ── Formulario de inicio de sesión ───────────────────────────────────────────
@Composable
private fun FormularioLogin(
    estado: EstadoAuth,
    onSubmit: (email: String, pass: String) -> Unit
) {
    // Field values live here, so they survive recomposition but not this form leaving the
    // composition.
    var email    by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var verPassw by remember { mutableStateOf(false) }
    // The focus manager is used by the email field's Next action to move focus down to the
    // password field.
    val focus    = androidx.compose.ui.platform.LocalFocusManager.current
    val kb       = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // While loading, both fields are disabled and the button shows a spinner. This prevents a
    // second submit from the button, though the keyboard's Done still calls onSubmit.
    val cargando = estado is EstadoAuth.Cargando

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {

        CampoAuth(
            valor        = email,
            onValor      = { email = it },
            etiqueta     = "Correo electrónico",
            leadingIcon  = { Icon(Icons.Filled.Email, null, tint = ColorSecund) },
            keyboardType = KeyboardType.Email,
            imeAction    = ImeAction.Next,
            onImeAction  = { focus.moveFocus(FocusDirection.Down) },
            habilitado   = !cargando
        )

        // The password field ends with Done, and Done submits exactly as the button does: it hides
        // the keyboard, then calls onSubmit with the current email and password.
        CampoAuth(
            valor        = password,
            onValor      = { password = it },
            etiqueta     = "Contraseña",
            leadingIcon  = { Icon(Icons.Filled.Lock, null, tint = ColorSecund) },
            trailingIcon = {
                IconButton(onClick = { verPassw = !verPassw }) {
                    // The icon shows the action the tap will take. VisibilityOff appears while the
                    // password is visible; Visibility appears while it is masked.
                    Icon(
                        if (verPassw) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        null, tint = ColorSecund
                    )
                }
            },
            visualTransformation = if (verPassw) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            keyboardType = KeyboardType.Password,
            imeAction    = ImeAction.Done,
            onImeAction  = {
                kb?.hide(); onSubmit(email, password)
            },
            habilitado   = !cargando
        )

        // The smart cast on estado gives access to mensaje. Any Error state is shown here,
        // including one set through setError by the Google launcher.
        if (estado is EstadoAuth.Error) {
            Text(estado.mensaje, color = ColorError, fontSize = 13.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }

        // No habilitado is passed, so the button is enabled whenever nothing is loading, even with
        // empty fields.
        BotonAccion(
            texto    = if (cargando) "Verificando…" else "INGRESAR",
            cargando = cargando
        ) {
            // The keyboard is hidden first so that it does not cover the spinner or the error
            // message that follows.
            kb?.hide(); onSubmit(email, password)
        }
    }
}

// ── Formulario de registro ────────────────────────────────────────────────────
@Composable
private fun FormularioRegistro(
    estado: EstadoAuth,
    onSubmit: (email: String, pass: String, nombre: String) -> Unit
) {
    // Four text fields plus one shared visibility flag. The flag affects only the first password
    // field; the confirm field always stays masked.
    var nombre     by remember { mutableStateOf("") }
    var email      by remember { mutableStateOf("") }
    var password   by remember { mutableStateOf("") }
    var confirmar  by remember { mutableStateOf("") }
    var verPassw   by remember { mutableStateOf(false) }
    val focus      = androidx.compose.ui.platform.LocalFocusManager.current
    val kb         = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val cargando   = estado is EstadoAuth.Cargando
    // The mismatch only counts once something is typed in the confirm field. For example, password
    // "abcdef" with confirm "" gives false, while confirm "abc" gives true and blocks
    // registration.
    val noCoinciden = confirmar.isNotEmpty() && password != confirmar
    // Length counts every character, spaces included, and is not trimmed. The name and email
    // only need one non-whitespace character. For example, nombre "  " gives false, and a
    // 5-character password gives false. The button and the keyboard's Done both check it.
    val puedeRegistrar = nombre.isNotBlank() && email.isNotBlank() &&
            password.length >= 6 && !noCoinciden

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {

        // Word capitalization starts each word of the restaurant name in upper case on keyboards
        // that honour it.
        CampoAuth(
            valor          = nombre,
            onValor        = { nombre = it },
            etiqueta       = "Nombre del restaurante",
            leadingIcon    = { Icon(Icons.Filled.Store, null, tint = ColorSecund) },
            keyboardType   = KeyboardType.Text,
            capitalization = KeyboardCapitalization.Words,
            imeAction      = ImeAction.Next,
            onImeAction    = { focus.moveFocus(FocusDirection.Down) },
            habilitado     = !cargando
        )

        CampoAuth(
            valor        = email,
            onValor      = { email = it },
            etiqueta     = "Correo electrónico",
            leadingIcon  = { Icon(Icons.Filled.Email, null, tint = ColorSecund) },
            keyboardType = KeyboardType.Email,
            imeAction    = ImeAction.Next,
            onImeAction  = { focus.moveFocus(FocusDirection.Down) },
            habilitado   = !cargando
        )

        // This field ends with Next, not Done, so the keyboard moves focus to the confirm field
        // instead of submitting.
        CampoAuth(
            valor        = password,
            onValor      = { password = it },
            etiqueta     = "Contraseña (mín. 6 caracteres)",
            leadingIcon  = { Icon(Icons.Filled.Lock, null, tint = ColorSecund) },
            trailingIcon = {
                IconButton(onClick = { verPassw = !verPassw }) {
                    Icon(
                        if (verPassw) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        null, tint = ColorSecund
                    )
                }
            },
            visualTransformation = if (verPassw) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            keyboardType = KeyboardType.Password,
            imeAction    = ImeAction.Next,
            onImeAction  = { focus.moveFocus(FocusDirection.Down) },
            habilitado   = !cargando
        )

        // Done here submits only when puedeRegistrar is true, matching the disabled state of the
        // button. An invalid form just hides the keyboard. isError turns the border red while the
        // passwords differ.
        CampoAuth(
            valor        = confirmar,
            onValor      = { confirmar = it },
            etiqueta     = "Confirmar contraseña",
            leadingIcon  = {
                Icon(Icons.Filled.Lock, null,
                    tint = if (noCoinciden) ColorError else ColorSecund)
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardType = KeyboardType.Password,
            imeAction    = ImeAction.Done,
            onImeAction  = {
                kb?.hide(); if (puedeRegistrar) onSubmit(email, password, nombre)
            },
            isError      = noCoinciden,
            habilitado   = !cargando
        )

        // The inline mismatch message appears together with the red border and the red lock icon,
        // all driven by noCoinciden.
        if (noCoinciden) {
            Text("Las contraseñas no coinciden", color = ColorError, fontSize = 12.sp)
        }

        // Server or view model errors are shown below the mismatch message, so both can be visible
        // at once.
        if (estado is EstadoAuth.Error) {
            Text(estado.mensaje, color = ColorError, fontSize = 13.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }

        // The button is enabled only when puedeRegistrar is true and nothing is loading, as
        // BotonAccion combines the two.
        BotonAccion(
            texto    = if (cargando) "Creando cuenta…" else "CREAR MI RESTAURANTE",
            cargando = cargando,
            habilitado = puedeRegistrar
        ) {
            // The order is email, password, nombre, which matches the parameter order of onSubmit.
            kb?.hide(); onSubmit(email, password, nombre)
        }
    }
}

// ── Componente campo de texto reutilizable ────────────────────────────────────
@Composable
private fun CampoAuth(
    valor: String,
    onValor: (String) -> Unit,
    etiqueta: String,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: () -> Unit = {},
    isError: Boolean = false,
    habilitado: Boolean = true
) {
    // The field is single-line, so Enter never adds a newline. The keyboard sends only the action
    // set in imeAction, which means the field's one onImeAction runs no matter which of the two
    // handlers fires. The container stays ColorInput whether focused or not, and dims to half
    // alpha when habilitado is false.
    OutlinedTextField(
        value                = valor,
        onValueChange        = onValor,
        label                = { Text(etiqueta, color = ColorSecund.copy(alpha = 0.8f), fontSize = 13.sp) },
        modifier             = Modifier.fillMaxWidth(),
        singleLine           = true,
        enabled              = habilitado,
        isError              = isError,
        keyboardOptions      = KeyboardOptions(
            capitalization = capitalization,
            keyboardType   = keyboardType,
            imeAction      = imeAction
        ),
        // Tanto "Siguiente" como "Listo" ejecutan la misma acción
        keyboardActions      = KeyboardActions(
            onDone = { onImeAction() },
            onNext = { onImeAction() }
        ),
        visualTransformation = visualTransformation,
        leadingIcon          = leadingIcon,
        trailingIcon         = trailingIcon,
        shape  = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor       = ColorAcento,
            unfocusedBorderColor     = ColorSecund.copy(alpha = 0.4f),
            errorBorderColor         = ColorError,
            focusedTextColor         = ColorTexto,
            unfocusedTextColor       = ColorTexto,
            focusedContainerColor    = ColorInput,
            unfocusedContainerColor  = ColorInput,
            disabledContainerColor   = ColorInput.copy(alpha = 0.5f),
            cursorColor              = ColorAcento
        )
    )
}

// ── Botón principal con spinner integrado ─────────────────────────────────────
@Composable
private fun BotonAccion(
    texto: String,
    cargando: Boolean,
    habilitado: Boolean = true,
    onClick: () -> Unit
) {
    // enabled combines both inputs, so the button is disabled when habilitado is false or while
    // loading. The disabled colours keep the accent at 40% alpha, so the button fades instead of
    // turning grey.
    Button(
        onClick  = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors   = ButtonDefaults.buttonColors(
            containerColor         = ColorAcento,
            contentColor           = Color(0xFF1A0A2E),
            disabledContainerColor = ColorAcento.copy(alpha = 0.4f),
            disabledContentColor   = Color(0xFF1A0A2E).copy(alpha = 0.4f)
        ),
        shape   = RoundedCornerShape(12.dp),
        enabled = habilitado && !cargando
    ) {
        // While cargando is true, a 20 dp spinner in the dark text colour takes the place of the
        // label, keeping the button's 52 dp height.
        if (cargando) {
            CircularProgressIndicator(
                Modifier.size(20.dp),
                color       = Color(0xFF1A0A2E),
                strokeWidth = 2.dp
            )
        } else {
            Text(texto, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
    }
}

// ── Google (Credential Manager) ───────────────────────────────────────────────
/**
 * Asks Android's Credential Manager for a Google account and hands its ID token to onToken. The
 * account chooser is the host's (Play services): whatever it reports goes to onError, with a blank
 * message when the user just closes it.
 */
@Composable
private fun rememberLanzadorGoogle(
    onToken: (String) -> Unit,
    onError: (String) -> Unit
): () -> Unit {
    // The Context is needed both to read the client ID resource and to create the
    // CredentialManager.
    val contexto    = androidx.compose.ui.platform.LocalContext.current
    val scope       = rememberCoroutineScope()
    // rememberUpdatedState lets the remembered click handler always call the latest onToken and
    // onError, even though the handler is rebuilt only when contexto or scope change.
    val onTokenAct  by rememberUpdatedState(onToken)
    val onErrorAct  by rememberUpdatedState(onError)
    // Keyed on contexto and scope, the same lambda instance is returned across recompositions.
    // This keeps the Google button from receiving a new onClick on every recomposition.
    return remember(contexto, scope) {
        {
            // The coroutine runs in the composition's scope, so leaving this screen cancels a
            // pending request.
            scope.launch {
                try {
                    // setFilterByAuthorizedAccounts(false) offers every Google account on the
                    // device, not only ones that already signed in to this app. The server client
                    // ID sets the audience of the returned ID token.
                    val opcion = GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(contexto.getString(R.string.default_web_client_id))
                        .build()
                    val solicitud = GetCredentialRequest.Builder().addCredentialOption(opcion).build()
                    // getCredential suspends while the chooser is on screen and returns only after
                    // the user picks an account or it fails.
                    val credencial = CredentialManager.create(contexto).getCredential(contexto, solicitud).credential
                    // A Google sign-in comes back as a CustomCredential with the Google ID token
                    // type. Any other credential type is reported as a generic error.
                    if (credencial is CustomCredential &&
                        credencial.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        // createFrom parses the credential's data bundle, and only the ID token
                        // string is passed on.
                        onTokenAct(GoogleIdTokenCredential.createFrom(credencial.data).idToken)
                    } else {
                        onErrorAct("No se pudo obtener la cuenta de Google")
                    }
                } catch (e: GetCredentialCancellationException) {
                    // The empty message is the signal the screen's onError filter relies on to
                    // ignore a user cancel.
                    onErrorAct("")
                } catch (e: GetCredentialException) {
                    // errorMessage is a nullable CharSequence. When it is null, the exception's
                    // type string is shown instead, so the message passed on is never null.
                    onErrorAct(e.errorMessage?.toString() ?: e.type)
                }
            }
        }
    }
}

// ── Separador "o" ─────────────────────────────────────────────────────────────
@Composable
private fun SeparadorO() {
    // Both dividers get weight 1, so they split the width left after the centred "o" equally.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = ColorSecund.copy(alpha = 0.3f))
        Text("o", color = ColorSecund, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
        HorizontalDivider(Modifier.weight(1f), color = ColorSecund.copy(alpha = 0.3f))
    }
}

// ── Botón "Continuar con Google" ──────────────────────────────────────────────
@Composable
private fun BotonGoogle(onClick: () -> Unit, enabled: Boolean) {
    // The button is disabled while estado is Cargando, which keeps a second Google request from
    // starting during any login.
    OutlinedButton(
        onClick  = onClick,
        enabled  = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape    = RoundedCornerShape(12.dp),
        border   = BorderStroke(1.dp, ColorSecund.copy(alpha = 0.6f)),
        colors   = ButtonDefaults.outlinedButtonColors(contentColor = ColorTexto)
    ) {
        // The "G" is drawn as accent-coloured text, not as an image resource, followed by a 12 dp
        // gap before the label.
        Text("G", color = ColorAcento, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.size(12.dp))
        Text("Continuar con Google", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
