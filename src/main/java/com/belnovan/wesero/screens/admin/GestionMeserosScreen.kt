/*
 * Shows a staff list from MeseroViewModel as cards, with confirmation and information dialogs on
 * top of it. Each dialog is driven by a nullable state holder: a card callback sets the holder to
 * open the dialog, and dismissing or confirming resets it to null. Changes to a Mesero go to the
 * view model, and navigation goes back to the caller through lambdas. A regenerated supervisor
 * password comes in as a state value from the view model, is copied into local dialog state and is
 * then marked consumed. The esSupervisor and esAdministrador flags decide which actions each card
 * offers.
 */
package com.belnovan.wesero.screens.admin

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.utils.QrUtils
import com.belnovan.wesero.viewmodels.MeseroViewModel

/**
 * Screen entry point. viewModel() by default resolves the MeseroViewModel scoped to the current
 * ViewModelStoreOwner, so callers can pass their own instance. The dialogs are declared before the
 * main Box, which only orders them in composition; AlertDialog still shows in its own window above
 * the list.
 */
@Composable
fun GestionMeserosScreen(
    onAgregarMesero: () -> Unit,
    onVerEncuestasCalidad: (Mesero) -> Unit,
    onVolver: () -> Unit,
    esSupervisor: Boolean = false,
    esAdministrador: Boolean = true,
    viewModel: MeseroViewModel = viewModel()
) {
    // Collected as Compose state, so any new list from the view model recomposes the header count,
    // the empty-state check and the LazyColumn.
    val meseros by viewModel.meseros.collectAsState()
    // Each of these four holders opens exactly one dialog while it is non-null. remember keeps
    // them across recompositions, but they are lost when the screen leaves composition.
    var meseroQr by remember { mutableStateOf<Mesero?>(null) }
    var meseroDesactivar by remember { mutableStateOf<Mesero?>(null) }
    var meseroEliminar by remember { mutableStateOf<Mesero?>(null) }
    var dialogoNuevaContrasena by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Nullable event holding nombrePersonal and contrasena, filled by
    // regenerarContrasenaSupervisor on the view model.
    val contrasenaRegenerada by viewModel.contrasenaSupervisorRegenerada.collectAsState()

    // Keyed on the event value, so the block runs again each time the value changes. A null value
    // returns at once. Otherwise the name and password are copied into dialogoNuevaContrasena
    // before consumirContrasenaRegenerada is called, so the dialog keeps its own copy and stays
    // open whatever happens to the view model value afterwards.
    LaunchedEffect(contrasenaRegenerada) {
        val evento = contrasenaRegenerada ?: return@LaunchedEffect
        // A supervisor viewer never sees the password. The event is still consumed below, so it
        // does not wait for a later non-supervisor composition.
        if (!esSupervisor) {
            dialogoNuevaContrasena = evento.nombrePersonal to evento.contrasena
        }
        viewModel.consumirContrasenaRegenerada()
    }

    // QR dialog. The bitmap is remembered keyed on mesero.codigo, so QrUtils is called again only
    // when the code changes, not on every recomposition. The argument 420 is passed as is, and the
    // result is scaled into the 220dp box below.
    meseroQr?.let { mesero ->
        val qrBitmap = remember(mesero.codigo) {
            QrUtils.generarQrBitmap(mesero.codigo, 420)
        }
        AlertDialog(
            onDismissRequest = { meseroQr = null },
            confirmButton = {
                TextButton(onClick = { meseroQr = null }) { Text("Cerrar", color = Color(0xFFFFD700)) }
            },
            title = {
                Text(
                    "Código QR — ${mesero.nombre}",
                    color = Color(0xFFFFD700),
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Explains that the QR holds the same code shown as text under it.
                    Text(
                        "Mismo código de 6 dígitos. El personal puede escanearlo al iniciar sesión (mesero, cocina o administrativo) o usarlo junto con su contraseña si es supervisor.",
                        color = Color(0xFFCCAAAA),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                    // A white surface with 10dp padding around the image keeps a light margin
                    // around the code against the dark dialog background.
                    Surface(
                        modifier = Modifier.size(220.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White
                    ) {
                        Image(
                            bitmap = qrBitmap.asImageBitmap(),
                            contentDescription = "QR del código ${mesero.codigo}",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(10.dp)
                        )
                    }
                    // The code is repeated as text so it can be typed by hand when scanning is not
                    // possible.
                    Text(
                        mesero.codigo,
                        color = Color(0xFFFFD700),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp
                    )
                }
            },
            containerColor = Color(0xFF2C1515)
        )
    }

    // The Pair is destructured into name and password. The dialog only shows them, and closing it
    // makes no view-model call. Once dismissed, the password is no longer held by this screen.
    dialogoNuevaContrasena?.let { (nombre, contrasena) ->
        AlertDialog(
            onDismissRequest = { dialogoNuevaContrasena = null },
            confirmButton = {
                TextButton(onClick = { dialogoNuevaContrasena = null }) {
                    Text("Entendido", color = Color(0xFFFFD700))
                }
            },
            title = { Text("Nueva contraseña asignada", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // Tells the admin that the password works together with the staff member's
                    // code.
                    Text("$nombre podrá iniciar sesión con esta contraseña y su código.", color = Color(0xFFCCAAAA))
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFF2A1810)
                    ) {
                        Text(
                            contrasena,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(14.dp),
                            color = Color(0xFFFFAB40),
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp,
                            letterSpacing = 1.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    Text("Comunícala por un canal seguro.", color = Color(0xFF8B7070), fontSize = 12.sp)
                }
            },
            containerColor = Color(0xFF2C1515)
        )
    }

    // Deactivation dialog. Confirm passes only mesero.id to desactivarMesero and clears the holder
    // in the same click, so the dialog closes without waiting for any result from the view model.
    meseroDesactivar?.let { mesero ->
        AlertDialog(
            onDismissRequest = { meseroDesactivar = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.desactivarMesero(mesero.id)
                    meseroDesactivar = null
                }) { Text("Desactivar", color = Color(0xFFFF9800)) }
            },
            dismissButton = {
                TextButton(onClick = { meseroDesactivar = null }) { Text("Cancelar", color = Color(0xFF9A7070)) }
            },
            title = { Text("Desactivar usuario", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "¿Deseas desactivar a ${mesero.nombre}?\nYa no podrá iniciar sesión con su código.",
                    color = Color(0xFFCCAAAA)
                )
            },
            containerColor = Color(0xFF2C1515)
        )
    }

    // Deletion dialog. Unlike deactivation, eliminarMesero gets the whole Mesero object. The
    // holder is cleared right after the call, as above.
    meseroEliminar?.let { mesero ->
        AlertDialog(
            onDismissRequest = { meseroEliminar = null },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.eliminarMesero(mesero)
                        meseroEliminar = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFCC2222),
                        contentColor = Color.White
                    )
                ) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { meseroEliminar = null }) {
                    Text("Cancelar", color = Color(0xFF9A7070))
                }
            },
            title = {
                Text("Eliminar usuario", color = Color(0xFFFF8A80), fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // The name comes from the Mesero captured when the dialog was opened, not from
                    // the current list.
                    Text(
                        "¿Eliminar permanentemente a ${mesero.nombre}?",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Esta acción no se puede deshacer. Perderá el acceso de inmediato.",
                        color = Color(0xFFCCAAAA),
                        fontSize = 13.sp
                    )
                }
            },
            containerColor = Color(0xFF2C1515)
        )
    }

    // A Box is used so the FloatingActionButton can be aligned over the bottom-end corner of the
    // list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF1A0A0A), Color(0xFF2C1010))
                )
            )
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
                }
                Text(
                    "Gestionar personal",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Counts every entry in the collected list, inactive ones included, since cards
                // render inactive staff as well.
                Text(
                    "${meseros.size} registrados",
                    color = Color(0xFFCCAAAA),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(end = 16.dp)
                )
            }

            HorizontalDivider(color = Color(0xFF8B1A1A))

            // With an empty list, a centred placeholder takes the whole area instead of the
            // LazyColumn.
            if (meseros.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.Person, contentDescription = null, tint = Color(0xFF5A3030), modifier = Modifier.size(72.dp))
                        Text("Sin personal registrado", color = Color(0xFF8B5A5A), fontSize = 16.sp, textAlign = TextAlign.Center)
                        Text("Toca el botón + para agregar uno", color = Color(0xFF6B4040), fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // key = id gives each card a stable identity when the list changes or
                    // reorders. Ids must be unique, because LazyColumn throws on duplicate keys.
                    items(meseros, key = { it.id }) { mesero ->
                        TarjetaMesero(
                            mesero = mesero,
                            esSupervisor = esSupervisor,
                            esAdministrador = esAdministrador,
                            onDesactivar = { meseroDesactivar = mesero },
                            onActivar = { viewModel.reactivarMesero(mesero) },
                            onEliminar = { meseroEliminar = mesero },
                            onVerQr = { meseroQr = mesero },
                            onVerEncuestas = { onVerEncuestasCalidad(mesero) },
                            onRegenerarContrasena = { viewModel.regenerarContrasenaSupervisor(mesero) }
                        )
                    }
                    // 80dp of trailing space lets the last card scroll above the floating button
                    // instead of staying under it.
                    item { Spacer(Modifier.height(80.dp)) }
                }
            }
        }

        // The add button is shown whatever the role flags are. Only the caller's onAgregarMesero
        // decides what follows.
        FloatingActionButton(
            onClick = onAgregarMesero,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(24.dp),
            shape = CircleShape,
            containerColor = Color(0xFFFFD700),
            contentColor = Color(0xFF2C0A0A)
        ) {
            Icon(Icons.Filled.Add, contentDescription = "Nuevo personal")
        }
    }
}

/**
 * One staff card. It shows the initial, name, inactive badge, code, QR link and role label, and
 * optional action buttons. It never changes data itself: every action is a callback owned by
 * GestionMeserosScreen. esAdministrador defaults to true, so only a caller that passes false hides
 * the survey button.
 */
@Composable
internal fun TarjetaMesero(
    mesero: Mesero,
    esSupervisor: Boolean,
    esAdministrador: Boolean = true,
    onDesactivar: () -> Unit,
    onActivar: () -> Unit,
    onEliminar: () -> Unit,
    onVerQr: () -> Unit,
    onVerEncuestas: () -> Unit,
    onRegenerarContrasena: () -> Unit
) {
    // A supervisor cannot manage another supervisor's account
    val puedeGestionar = !esSupervisor || mesero.rol != RolPersonal.SUPERVISOR
    // Inactive staff get a darker card, and below, a darker avatar and dimmed name.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (mesero.activo) Color(0xFF3A1515) else Color(0xFF1E1010)
        )
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(if (mesero.activo) Color(0xFF8B1A1A) else Color(0xFF3A2020), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Uses the first character of nombre, so nombre must be non-empty, because first()
                // throws on an empty string. For example, "lucía" shows "L".
                Text(
                    text = mesero.nombre.first().uppercaseChar().toString(),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        mesero.nombre,
                        color = if (mesero.activo) Color.White else Color(0xFF7A5050),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (!mesero.activo) {
                        Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFF4A1A1A)) {
                            Text("Inactivo", color = Color(0xFFCFD8DC), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                    }
                }
                // The code is shown on the card itself as well as in the QR dialog.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Código:", color = Color(0xFF9A7070), fontSize = 12.sp)
                    Text(mesero.codigo, color = Color(0xFFFFD700), fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                }
                TextButton(onClick = onVerQr, contentPadding = PaddingValues(0.dp, 4.dp)) {
                    Text("Ver código QR", color = Color(0xFFFFD700), fontSize = 12.sp)
                }
                // Role label text comes from RolPersonal.etiquetaMostrar.
                Text(
                    mesero.rol.etiquetaMostrar(),
                    color = Color(0xFF8AC4E8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // With puedeGestionar true, the card shows an activate/deactivate toggle. Otherwise it
            // shows a note instead. For example, a supervisor viewing a MESERO card gets the
            // toggle, while a supervisor viewing a SUPERVISOR card gets "Solo administrador".
            if (puedeGestionar) {
                // Only one of the two buttons appears, chosen by the current activo flag, so the
                // toggle always offers the opposite state.
                if (mesero.activo) {
                    TextButton(onClick = onDesactivar) {
                        Text("Desactivar", color = Color(0xFFFF9800), fontSize = 12.sp)
                    }
                } else {
                    TextButton(onClick = onActivar) {
                        Text("Activar", color = Color(0xFF4CAF50), fontSize = 12.sp)
                    }
                }
            } else {
                Text(
                    "Solo administrador",
                    color = Color(0xFF7A6060),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(end = 8.dp)
                )
            }
        }
        // Survey access is limited to cards whose role is MESERO, and only when the viewer has
        // esAdministrador. The flag is separate from esSupervisor, so the caller must set both to
        // match the viewer.
        if (mesero.rol == RolPersonal.MESERO && esAdministrador) {
            OutlinedButton(
                onClick = onVerEncuestas,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFFD700)),
                border = BorderStroke(1.dp, Color(0xFF6B4A1A))
            ) {
                Text("Ver encuestas de calidad")
            }
        }
        // Shown only on an active SUPERVISOR card viewed by a non-supervisor. For example, an
        // admin viewing an active supervisor sees it, but the same card once deactivated hides it
        // until reactivation.
        if (mesero.rol == RolPersonal.SUPERVISOR && !esSupervisor && mesero.activo) {
            OutlinedButton(
                onClick = onRegenerarContrasena,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFFAB40)),
                border = BorderStroke(1.dp, Color(0xFF6B4A1A))
            ) {
                Text("Regenerar contraseña")
            }
        }
        // The divider separates the details from the delete row and is drawn even when the delete
        // row is hidden.
        HorizontalDivider(color = Color(0xFF3A1515))
        // Deletion uses the same puedeGestionar gate as the toggle, so a supervisor can delete any
        // non-supervisor account but no supervisor account.
        if (puedeGestionar) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onEliminar, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                    Icon(
                        Icons.Filled.DeleteForever,
                        contentDescription = null,
                        tint = Color(0xFFCC2222),
                        modifier = Modifier.size(16.dp)
                    )
                    // Gap between the delete icon and its label inside the same TextButton.
                    Spacer(Modifier.size(4.dp))
                    Text("Eliminar", color = Color(0xFFCC2222), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        }
    }
}
