/*
 * Draws the administrator's home panel: a scrollable column of tappable option cards over a dark
 * red gradient. The licence flags in CapacidadesLicencia, passed in by the caller, decide which
 * cards appear. PanelAdminScreen keeps no state except the scroll position. Each card hands its
 * tap to one of the caller's navigation callbacks, so all navigation happens outside this screen.
 * OpcionAdmin draws every card with the same layout and varies only the icon, texts, tint and
 * callback. An expired licence hides every feature card and shows a warning banner plus the
 * licence card instead.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnovan.wesero.licencia.CapacidadesLicencia
import com.belnovan.wesero.ui.utils.rememberIsTablet
import com.belnovan.wesero.ui.utils.tabletContentMaxWidth

/**
 * Every callback except onCerrarSesion defaults to an empty lambda, so a caller that leaves one
 * out gets a card that does nothing when tapped. Logout has no default because its header button
 * is always shown.
 */
@Composable
fun PanelAdminScreen(
    capacidades: CapacidadesLicencia,
    onGestionarPersonal: () -> Unit = {},
    onControlAsistencia: () -> Unit = {},
    onGestionarPlatillos: () -> Unit = {},
    onReportes: () -> Unit = {},
    onCocina: () -> Unit = {},
    onInfoRestaurante: () -> Unit = {},
    onCodigoQr: () -> Unit = {},
    onMenusDigitales: () -> Unit = {},
    onMiLicencia: () -> Unit = {},
    onCerrarSesion: () -> Unit
) {
    // Decides only the width rule of the content column below; the rest of the layout is the same
    // on phones and tablets.
    val esTablet = rememberIsTablet()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF1A0A0A), Color(0xFF2C1010)))
            )
    ) {
        // On tablets the column is capped at tabletContentMaxWidth and centred by the TopCenter
        // alignment, while on phones it fills the width. Because padding comes after
        // verticalScroll in the chain, the 24 dp padding sits inside the scrolled content and
        // scrolls with the cards.
        Column(
            modifier = Modifier
                .then(
                    if (esTablet) Modifier.widthIn(max = tabletContentMaxWidth)
                    else Modifier.fillMaxWidth()
                )
                .fillMaxHeight()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Cabecera
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Panel Administrador",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // Logout sits outside every licence check, so the user can still leave the panel
                // when the licence has expired and no other card but the licence card is shown.
                IconButton(onClick = onCerrarSesion) {
                    Icon(
                        Icons.AutoMirrored.Filled.ExitToApp,
                        contentDescription = "Cerrar sesión",
                        tint = Color.White
                    )
                }
            }

            HorizontalDivider(color = Color(0xFF8B1A1A))

            Spacer(Modifier.height(8.dp))

            // The banner appears only when the licence is expired. It sends the user to the
            // licence card, which is the one card that stays visible in that state.
            if (capacidades.licenciaVencida) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF4A1515)
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "LICENCIA VENCIDA",
                            color = Color(0xFFFFB4A9),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        Text(
                            "Tu licencia ha expirado. Renueva tu suscripción desde Mi licencia para reactivar las funciones del panel.",
                            color = Color.White,
                            fontSize = 13.sp,
                            lineHeight = 19.sp
                        )
                    }
                }
            }

            // Opción: Mi licencia
            if (!capacidades.modoLegadoSinDocumento || capacidades.licenciaVencida) {
                // The licence card is hidden only when modoLegadoSinDocumento is true and the
                // licence is not expired. If modoLegadoSinDocumento is false, the card shows as
                // "Mi licencia". If both flags are true, it shows as "Activar o renovar licencia".
                // If only the legacy flag is true, it is not shown.
                OpcionAdmin(
                    icon = Icons.Filled.VpnKey,
                    titulo = if (capacidades.licenciaVencida) "Activar o renovar licencia" else "Mi licencia",
                    descripcion = "Clave de producto, plan y vigencia",
                    color = Color(0xFFFFAB40),
                    onClick = onMiLicencia
                )
            }
            // This single check gates the whole feature section, so an expired licence overrides
            // each capability flag below. For example, platillos = true with licenciaVencida =
            // true shows no Gestionar Platillos card.
            if (!capacidades.licenciaVencida) {
                // Each card below has its own capability check, and the cards always appear in the
                // order written here. With none of the flags set, only the header, the divider and
                // possibly the licence card remain.
                if (capacidades.platillos) {
                    OpcionAdmin(
                        icon = Icons.Filled.Star,
                        titulo = "Gestionar Platillos",
                        descripcion = "Agregar, editar y eliminar platillos del menú",
                        color = Color(0xFFFFD700),
                        onClick = onGestionarPlatillos
                    )
                }
                if (capacidades.personal) {
                    OpcionAdmin(
                        icon = Icons.Filled.Person,
                        titulo = "Gestionar personal",
                        descripcion = "Mesero, cocina, administrativo y supervisor — QR y código",
                        color = Color(0xFF4FC3F7),
                        onClick = onGestionarPersonal
                    )
                }
                if (capacidades.controlAsistencia) {
                    OpcionAdmin(
                        icon = Icons.Filled.EventNote,
                        titulo = "Control de asistencia",
                        descripcion = "Entradas, salidas y horario de comida del personal",
                        color = Color(0xFFA1887F),
                        onClick = onControlAsistencia
                    )
                }
                // The Reportes card depends only on reporteVentas. The two other report flags
                // change its description text but never decide whether the card is shown.
                if (capacidades.reporteVentas) {
                    OpcionAdmin(
                        icon = Icons.Filled.List,
                        titulo = "Reportes",
                        descripcion = when {
                            // The branches are tried top to bottom. If both flags are true, the
                            // text lists ventas, encuestas, platillos and asistencias. If only
                            // reportePlatillosMovimiento is true, the text is "Ventas y platillos
                            // vendidos". If only reporteEncuestas is true, the else branch is
                            // used, because no branch tests that flag alone.
                            capacidades.reporteEncuestas && capacidades.reportePlatillosMovimiento ->
                                "Ventas, encuestas, platillos vendidos y asistencias (PDF y Excel)"
                            capacidades.reportePlatillosMovimiento ->
                                "Ventas y platillos vendidos"
                            else -> "Reporte de ventas e informes disponibles en tu plan"
                        },
                        color = Color(0xFF81C784),
                        onClick = onReportes
                    )
                }
                if (capacidades.cocinaGestion) {
                    OpcionAdmin(
                        icon = Icons.Filled.RestaurantMenu,
                        titulo = "Cocina",
                        descripcion = "Activar modo cocina y ver pedidos en tiempo real",
                        color = Color(0xFFFF9800),
                        onClick = onCocina
                    )
                }
                if (capacidades.infoRestaurante) {
                    OpcionAdmin(
                        icon = Icons.Filled.AddPhotoAlternate,
                        titulo = "Información del restaurante",
                        descripcion = "Logo, QR de pago, clabe interbancaria y datos para el cliente",
                        color = Color(0xFFCE93D8),
                        onClick = onInfoRestaurante
                    )
                }
                // Shown only with codigoQrVinculacion; the card just calls onCodigoQr, and
                // generating the QR is left to whatever that callback opens.
                if (capacidades.codigoQrVinculacion) {
                    OpcionAdmin(
                        icon = Icons.Filled.QrCode,
                        titulo = "Código QR de vinculación",
                        descripcion = "Comparte este QR con meseros y cocina para vincular sus dispositivos",
                        color = Color(0xFF4FC3F7),
                        onClick = onCodigoQr
                    )
                }
                if (capacidades.menuDigital) {
                    OpcionAdmin(
                        icon = Icons.AutoMirrored.Filled.MenuBook,
                        titulo = "Menús Digitales",
                        descripcion = "Crea menús digitales con QR para que los clientes escaneen desde su celular",
                        color = Color(0xFFE91E63),
                        onClick = onMenusDigitales
                    )
                }
            }
        }
    }
}

/**
 * Draws one full-width, rounded, clickable card with a tinted icon on the left and a title over a
 * description on the right. The whole card surface receives the tap and calls onClick.
 */
@Composable
private fun OpcionAdmin(
    icon: ImageVector,
    titulo: String,
    descripcion: String,
    color: Color,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A1515))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The icon has no content description, so the texts beside it are what label the card.
            // The tint is the only thing that tells the icons of different cards apart by colour;
            // two cards share the same light blue.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = color
            )
            Column {
                Text(
                    titulo,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The description uses a dimmer colour and a smaller size than the title. It is
                // not limited in lines, so long descriptions wrap and make the card taller.
                Text(
                    descripcion,
                    color = Color(0xFFCCAAAA),
                    fontSize = 13.sp
                )
            }
        }
    }
}
