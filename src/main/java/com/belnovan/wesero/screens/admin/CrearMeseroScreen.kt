/*
 * Renders a Compose form for creating a staff member: the user picks a role chip, types a name,
 * sees the six-digit code previewed by MeseroViewModel and presses save, which hides the keyboard
 * and calls crearPersonal with the raw name, the role and puedeCrearSupervisor. The screen only
 * reacts to the view model's codigoGenerado, resultadoCreacion and guardando flows. NombreVacio
 * marks the name field, Error shows its message and Exitoso opens a blocking dialog with a QR
 * image, the final code and, for supervisors, a password. Its Listo button clears the dialog
 * state, calls resetearResultadoCreacion, then onMeseroCreado.
 */
package com.belnovan.wesero.screens.admin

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.utils.QrUtils
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.ResultadoCreacion

/**
 * Pantalla para crear personal.
 * Muestra el código numérico de 6 dígitos generado y, al guardar,
 * un diálogo con el QR y el código de acceso del trabajador.
 */
@Composable
fun CrearMeseroScreen(
    onMeseroCreado: () -> Unit,
    onVolver: () -> Unit,
    puedeCrearSupervisor: Boolean,
    model: MeseroViewModel = viewModel()
) {
    // Holds the name exactly as typed; it is sent untrimmed to crearPersonal and only trimmed when
    // copied into nombreConfirmado for the dialog.
    var nombre by remember { mutableStateOf("") }
    // Keyed on puedeCrearSupervisor, so the list is rebuilt only when that flag changes. With the
    // flag on, every RolPersonal entry is offered in enum order. With it off, the list is fixed to
    // three roles, so SUPERVISOR cannot be picked. The flag is also forwarded to crearPersonal.
    val rolesDisponibles = remember(puedeCrearSupervisor) {
        if (puedeCrearSupervisor) RolPersonal.entries.toList()
        else listOf(RolPersonal.MESERO, RolPersonal.COCINA, RolPersonal.ADMINISTRATIVO)
    }
    // Uses the same key as rolesDisponibles, so a change of the flag resets the selection to the
    // first role of the new list. A role that is no longer offered therefore cannot stay selected.
    var rolSeleccionado by remember(puedeCrearSupervisor) {
        mutableStateOf(rolesDisponibles.first())
    }

    // Preview code shown in the bordered box. The dialog shows codigoFinal from the result
    // instead, not this value.
    val codigo               by model.codigoGenerado.collectAsState()
    // Drives three branches of the UI: NombreVacio for the field error, Error for the message
    // panel and Exitoso for the dialog, through the LaunchedEffect below.
    val resultadoCreacion    by model.resultadoCreacion.collectAsState()
    // While true, the name field, the regenerate button and the save button are disabled, and the
    // save button shows a spinner.
    val guardando            by model.guardando.collectAsState()
    // Can be null when no keyboard controller is available, which is why every use goes through
    // the safe call.
    val teclado              = LocalSoftwareKeyboardController.current
    // Código que se mostrará en el diálogo QR (null = diálogo cerrado)
    var codigoConfirmado     by remember { mutableStateOf<String?>(null) }
    // Filled only from an Exitoso result. It stays null when the result carries no password, and
    // the password block is then skipped even for a supervisor.
    var contrasenaSupervisor by remember { mutableStateOf<String?>(null) }
    // Snapshot of the trimmed name taken at success. The dialog reads this copy, not the live
    // field.
    var nombreConfirmado     by remember { mutableStateOf("") }
    // The MESERO default is never displayed. The dialog appears only once codigoConfirmado is
    // non-null, and the same effect writes rolConfirmado before it.
    var rolConfirmado        by remember { mutableStateOf(RolPersonal.MESERO) }

    // Observar el resultado del guardado para mostrar el diálogo QR
    LaunchedEffect(resultadoCreacion) {
        // The effect restarts only when resultadoCreacion changes, so each new result is handled
        // once. Any result other than Exitoso leaves the dialog state as it is.
        if (resultadoCreacion is ResultadoCreacion.Exitoso) {
            nombreConfirmado = nombre.trim()
            rolConfirmado = rolSeleccionado
            // An explicit cast is needed because Kotlin does not smart-cast a property delegated
            // with by, even right after the is check.
            val exitoso = resultadoCreacion as ResultadoCreacion.Exitoso
            // Setting codigoConfirmado last makes it the trigger that opens the dialog. By then
            // the name, role and password it shows are already in place.
            codigoConfirmado = exitoso.codigoFinal
            contrasenaSupervisor = exitoso.contrasenaSupervisor
        }
    }

    // ── Diálogo de código de acceso (QR + código) ────────────────────────────
    if (codigoConfirmado != null) {
        // Remembered per code, so the QR bitmap is built once for each confirmed code and not on
        // every recomposition. The !! is required because codigoConfirmado is a delegated var,
        // which cannot be smart-cast to non-null.
        val qrBitmap = remember(codigoConfirmado) { QrUtils.generarQrBitmap(codigoConfirmado!!, 400) }
        // The empty onDismissRequest ignores back presses and taps outside the dialog. The only
        // way to close it is the Listo button, so the code is not lost by accident.
        AlertDialog(
            onDismissRequest = {},
            containerColor = Color(0xFF2C1010),
            title = {
                Text(
                    text       = "Personal creado",
                    color      = Color.White,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    modifier            = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Shows the trimmed snapshot. For example, a typed "  Ana " appears here as
                    // "Nombre: Ana".
                    Text(
                        "Nombre: $nombreConfirmado",
                        color      = Color.White,
                        fontSize   = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Uses the role captured at success, so the label stays correct even if the
                    // selected chip changes while the dialog is open.
                    Text(
                        "Perfil: ${rolConfirmado.etiquetaMostrar()}",
                        color    = Color(0xFFCCAAAA),
                        fontSize = 14.sp
                    )

                    // ── QR ──────────────────────────────────────────────────
                    Surface(
                        modifier = Modifier.size(220.dp),
                        shape    = RoundedCornerShape(12.dp),
                        color    = Color.White
                    ) {
                        // The bitmap from QrUtils is converted with asImageBitmap for Compose. The
                        // 10.dp padding leaves a white margin inside the 220.dp white surface
                        // around the code.
                        Image(
                            bitmap             = qrBitmap.asImageBitmap(),
                            contentDescription = "Código QR del personal",
                            modifier           = Modifier.fillMaxSize().padding(10.dp)
                        )
                    }

                    Text(
                        "O comparte el código manual:",
                        color    = Color(0xFF9A7070),
                        fontSize = 12.sp
                    )

                    // ── Código manual grande ─────────────────────────────────
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape    = RoundedCornerShape(10.dp),
                        color    = Color(0xFF3A1515)
                    ) {
                        // Same non-null assertion as for the QR: this branch runs only when
                        // codigoConfirmado is non-null, but the delegated var cannot be
                        // smart-cast.
                        Text(
                            text          = codigoConfirmado!!,
                            modifier      = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                            color         = Color(0xFFFFD700),
                            fontSize      = 40.sp,
                            fontWeight    = FontWeight.Bold,
                            letterSpacing = 10.sp,
                            textAlign     = TextAlign.Center
                        )
                    }

                    // Both conditions must hold. A non-supervisor role never shows a password, and
                    // a supervisor without a password shows only the code and QR.
                    if (rolConfirmado == RolPersonal.SUPERVISOR && contrasenaSupervisor != null) {
                        Text(
                            "Contraseña de acceso (solo supervisor)",
                            color = Color(0xFFFFCC80),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape    = RoundedCornerShape(10.dp),
                            color    = Color(0xFF2A1810)
                        ) {
                            // Safe to assert here only because the enclosing condition already
                            // checked contrasenaSupervisor for null in the same composition.
                            Text(
                                text          = contrasenaSupervisor!!,
                                modifier      = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp, vertical = 14.dp),
                                color         = Color(0xFFFFAB40),
                                fontSize      = 22.sp,
                                fontWeight    = FontWeight.Bold,
                                letterSpacing = 2.sp,
                                textAlign     = TextAlign.Center
                            )
                        }
                        Text(
                            "El supervisor ingresa su código de 6 dígitos\ny esta contraseña al iniciar sesión.",
                            color     = Color(0xFF9A7070),
                            fontSize  = 11.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF1A0A0A)
                    ) {
                        // The footer text depends only on rolConfirmado. It uses the supervisor
                        // wording even when no password was returned.
                        Text(
                            if (rolConfirmado == RolPersonal.SUPERVISOR) {
                                "Comparte código y contraseña solo con la persona autorizada.\n" +
                                    "Puedes regenerar la contraseña desde Gestionar personal."
                            } else {
                                "El trabajador puede escanear el QR desde\n" +
                                    "su pantalla de acceso según su perfil.\n" +
                                    "El código también aparece en la lista."
                            },
                            color      = Color(0xFF8A6060),
                            fontSize   = 11.sp,
                            textAlign  = TextAlign.Center,
                            modifier   = Modifier.padding(10.dp)
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        codigoConfirmado     = null
                        contrasenaSupervisor = null
                        model.resetearResultadoCreacion()
                        onMeseroCreado()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFD700),
                        contentColor   = Color(0xFF2C0A0A)
                    )
                ) {
                    // This confirm button is the dialog's only exit. It sets codigoConfirmado to
                    // null first, which removes the dialog on the next recomposition, then resets
                    // the model result and finally hands control to the caller through
                    // onMeseroCreado.
                    Text("Listo", fontWeight = FontWeight.Bold)
                }
            }
        )
    }

    // ── Fondo + UI principal ─────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))
                )
            )
    ) {
        // The dialog is declared before this Box but is a separate window. While it is open, the
        // form stays composed underneath it.
        Column(modifier = Modifier.fillMaxSize()) {

            // ── Barra superior ─────────────────────────────────
            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Navigates back without touching the view model, so any typed name or generated
                // code is simply left behind.
                IconButton(onClick = onVolver) {
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = "Volver",
                        tint = Color.White
                    )
                }
                Text(
                    "Nuevo personal",
                    color      = Color.White,
                    fontSize   = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            HorizontalDivider(color = Color(0xFF8B1A1A))

            // ── Cuerpo ──────────────────────────────────────────
            Column(
                modifier            = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Perfil",
                        color    = Color(0xFFCCAAAA),
                        fontSize = 13.sp
                    )
                    // Lays the role chips out two per row. For example, the three non-supervisor
                    // roles give a row of MESERO and COCINA, then a row with ADMINISTRATIVO alone.
                    rolesDisponibles.chunked(2).forEach { fila ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            fila.forEach { rol ->
                                FilterChip(
                                    selected = rolSeleccionado == rol,
                                    onClick = { rolSeleccionado = rol },
                                    label = { Text(rol.etiquetaMostrar()) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // A lone chip in the last row is paired with a weight-1 spacer, so it
                            // keeps half the width instead of stretching across the row.
                            if (fila.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
                // The name field is flagged only for the NombreVacio result. Generic Error results
                // are shown in the separate panel further down.
                val esErrorNombre = resultadoCreacion is ResultadoCreacion.NombreVacio
                // Edits update only local state. The error flag stays until the model publishes a
                // different result, because typing alone does not clear it.
                OutlinedTextField(
                    value         = nombre,
                    onValueChange = { nombre = it },
                    modifier      = Modifier.fillMaxWidth(),
                    enabled       = !guardando,
                    label         = { Text("Nombre") },
                    supportingText = {
                        if (resultadoCreacion is ResultadoCreacion.NombreVacio)
                            Text("El nombre no puede estar vacío", color = Color(0xFFFF6B6B))
                    },
                    isError               = esErrorNombre,
                    keyboardOptions       = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction      = ImeAction.Done
                    ),
                    keyboardActions       = KeyboardActions(
                        onDone = { teclado?.hide() }
                    ),
                    singleLine            = true,
                    shape                 = RoundedCornerShape(12.dp),
                    colors                = OutlinedTextFieldDefaults.colors(
                        focusedTextColor    = Color.White,
                        unfocusedTextColor  = Color.White,
                        focusedBorderColor  = Color(0xFFFFD700),
                        unfocusedBorderColor = Color(0xFFFFCCCC),
                        cursorColor         = Color(0xFFFFD700)
                    )
                )

                // ── Código generado ──────────────────────────────────────────
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Código de acceso generado",
                        color    = Color(0xFFCCAAAA),
                        fontSize = 13.sp
                    )

                    Row(
                        modifier          = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .border(2.dp, Color(0xFFFFD700), RoundedCornerShape(12.dp))
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows the view model's current preview code. The value is replaced
                            // whenever regenerarCodigo publishes a new one.
                            Text(
                                text          = codigo,
                                color         = Color(0xFFFFD700),
                                fontSize      = 32.sp,
                                fontWeight    = FontWeight.Bold,
                                letterSpacing = 8.sp,
                                textAlign     = TextAlign.Center
                            )
                        }

                        // Asks the view model for a new preview code. It is blocked while saving
                        // so the code cannot change during crearPersonal, and the dimmed tint
                        // reflects the disabled state.
                        IconButton(
                            onClick  = { model.regenerarCodigo() },
                            modifier = Modifier
                                .size(48.dp)
                                .background(Color(0xFF3A1515), RoundedCornerShape(12.dp)),
                            enabled  = !guardando
                        ) {
                            Icon(
                                Icons.Filled.Refresh,
                                contentDescription = "Regenerar",
                                tint = if (guardando) Color(0xFF5A3030) else Color(0xFFFFD700)
                            )
                        }
                    }

                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF2A1010)
                    ) {
                        // Interpolates the lowercased label of the currently selected role. The
                        // text therefore follows the chip selection live, unlike the dialog, which
                        // uses the snapshot.
                        Text(
                            "Al guardar se genera el QR y el código numérico de 6 dígitos\n" +
                            "para ${rolSeleccionado.etiquetaMostrar().lowercase()}.",
                            color    = Color(0xFF9A7070),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }

                // ── Error ──────────────────────────────────────
                if (resultadoCreacion is ResultadoCreacion.Error) {
                    // Shown only while the result is an Error. A later result of another kind
                    // removes the panel.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF3A1010)
                    ) {
                        // An explicit cast again, because the delegated property cannot be
                        // smart-cast inside the if.
                        Text(
                            "⚠️  ${(resultadoCreacion as ResultadoCreacion.Error).mensaje}",
                            color    = Color(0xFFFF6B6B),
                            fontSize = 13.sp,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }

                // ── Botón guardar y generar QR ─────────────────
                Button(
                    onClick  = {
                        teclado?.hide()
                        model.crearPersonal(nombre, rolSeleccionado, puedeCrearSupervisor)
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled  = !guardando,
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.buttonColors(
                        containerColor         = Color(0xFFFFD700),
                        contentColor           = Color(0xFF2C0A0A),
                        disabledContainerColor = Color(0xFF5A4500),
                        disabledContentColor   = Color(0xFF8A7000)
                    )
                ) {
                    // Swaps the label for a small spinner while guardando is true. The button is
                    // disabled at the same time, so repeated taps cannot start a second
                    // crearPersonal call.
                    if (guardando) {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(20.dp),
                            color       = Color(0xFF8A7000),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("GUARDANDO...", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    } else {
                        // Idle label, shown whenever no save is in progress, including after an
                        // error.
                        Text(
                            "GUARDAR Y GENERAR QR",
                            fontSize      = 15.sp,
                            fontWeight    = FontWeight.Bold,
                            letterSpacing = 0.5.sp
                        )
                    }
                }
            }
        }
    }
}
