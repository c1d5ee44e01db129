/*
 * Shows the start menu: role buttons for administrator, waiter and, optionally, kitchen, drawn
 * over a full-screen background image with the restaurant logo. PantallaMenu reads the logo URL
 * from ConfigViewModel and the restaurant id and name from the app's preferences. It then picks
 * one of two layouts: side-by-side halves for landscape tablets, or logo on top and buttons at the
 * bottom otherwise. Both layouts share size values derived from the device class and draw the same
 * corner icons. Tapping logout only opens a local confirmation dialog, and the real logout runs
 * through the caller's onLogoutConfirm.
 */
package com.belnovan.wesero.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnovan.wesero.R
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.ui.components.LogoCircular3D
import com.belnovan.wesero.ui.utils.rememberIsLandscape
import com.belnovan.wesero.ui.utils.rememberIsLargeTablet
import com.belnovan.wesero.ui.utils.rememberIsTablet
import com.belnovan.wesero.ui.utils.tabletContentMaxWidth
import com.belnovan.wesero.viewmodels.ConfigViewModel

@Composable
fun PantallaMenu(
    onAdminClick: () -> Unit,
    onMeseroClick: () -> Unit,
    onCocinaClick: () -> Unit = {},
    showCocina: Boolean = true,
    onVincularClick: () -> Unit = {},
    onLogoutConfirm: () -> Unit = {},
    configViewModel: ConfigViewModel,
) {
    // collectAsState makes the screen recompose whenever the view model emits a new logo URL, so
    // the logo updates without reopening the menu.
    val logoUrl by configViewModel.logoUrl.collectAsState()
    val isTablet = rememberIsTablet()
    val isLargeTablet = rememberIsLargeTablet()
    val isLandscape = rememberIsLandscape()
    val ctx = LocalContext.current
    // The cast requires the application class to be RestauranteApp; any other Application makes it
    // throw ClassCastException on first composition.
    val app = ctx.applicationContext as RestauranteApp
    // Read once and kept by remember, so if restauranteId changes while this screen stays
    // composed, the corner icons keep their first state until the screen leaves and re-enters
    // composition.
    val isLinked = remember { app.preferences.restauranteId != null }
    // Not remembered, unlike isLinked, so the name is read again on every recomposition.
    val nombreRestaurante = app.preferences.nombreRestaurante
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Large tablet is checked before tablet, so a device that is both gets the largest tier. For
    // example, a large tablet gets a 180dp logo, a plain tablet 150dp and a phone 118dp.
    val logoSize: Dp = if (isLargeTablet) 180.dp else if (isTablet) 150.dp else 118.dp
    val btnHeight: Dp = if (isTablet) 62.dp else 54.dp
    val btnFontSize: Int = if (isTablet) 16 else 15
    val btnRadius: Dp = if (isTablet) 16.dp else 14.dp
    val btnSpace: Dp = if (isTablet) 14.dp else 12.dp
    // Phones fall back to tabletContentMaxWidth; on tablets this cap applies to the button column,
    // including its horizontal padding.
    val maxBtnWidth: Dp = if (isLargeTablet) 460.dp else if (isTablet) 400.dp else tabletContentMaxWidth

    // The dialog lives in local state only, so closing it by outside tap, Cancel or Exit just
    // resets the flag; only Exit also calls onLogoutConfirm.
    if (showLogoutDialog) {
        // The message depends on codigoRestaurante: a non-blank code warns that the device will be
        // unlinked from the named restaurant, while a blank one describes an administrator session
        // logout.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = ComposableSingletonsPantallaMenu.cerrarSesionTitle,
            text = {
                Text(
                    if (app.preferences.codigoRestaurante.isNotBlank()) {
                        "¿Deseas cerrar sesión?\n\nEste dispositivo quedará desvinculado del restaurante \"${app.preferences.nombreRestaurante}\". Podrás volver a vincularlo con el código del administrador."
                    } else {
                        "¿Deseas cerrar sesión de administrador?\n\nDeberás iniciar sesión nuevamente para acceder al panel."
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    onLogoutConfirm()
                }, content = ComposableSingletonsPantallaMenu.salirButtonText)
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }, content = ComposableSingletonsPantallaMenu.cancelarText)
            },
        )
    }

    // Only tablets in landscape get the split layout; phones in any orientation and portrait
    // tablets use the stacked layout in the else branch.
    if (isTablet && isLandscape) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Crop fills the whole screen while keeping the image's aspect ratio, trimming the
            // edges that don't fit.
            Image(
                painter = painterResource(id = R.drawable.menu),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Both children use weight(1f), so the screen is split into two equal halves: branding
            // on the left, buttons on the right.
            Row(modifier = Modifier.fillMaxSize()) {
                // The horizontal gradient is darkest at the left edge and fades to transparent
                // toward the middle, so the logo and name stay readable while the photo shows
                // through near the center.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xBB000000),
                                    Color(0x55000000),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        LogoCircular3D(
                            logoUrl = logoUrl,
                            sizeDp = logoSize,
                        )
                        // A blank name is skipped, so an unlinked device shows only the logo.
                        if (nombreRestaurante.isNotBlank()) {
                            Text(
                                text = nombreRestaurante,
                                color = Color.White,
                                fontSize = if (isLargeTablet) 26.sp else 22.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(horizontal = 24.dp),
                            )
                        }
                    }
                }
                // A nearly opaque black backdrop behind the buttons keeps their colored fills
                // distinct from the photo.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(Color(0xDD000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    // widthIn comes before padding, so the 40dp on each side is taken from within
                    // the cap. For example, a 400dp cap leaves at most 320dp for the buttons.
                    Column(
                        modifier = Modifier
                            .widthIn(max = maxBtnWidth)
                            .padding(horizontal = 40.dp),
                        verticalArrangement = Arrangement.spacedBy(btnSpace),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        MenuButton("ADMINISTRADOR", Color(0xFF8B1A1A), btnHeight, btnFontSize, btnRadius, onAdminClick)
                        MenuButton("MESERO", Color(0xFF1A3A5C), btnHeight, btnFontSize, btnRadius, onMeseroClick)
                        // The kitchen button is left out entirely when showCocina is false, so the
                        // column then holds two buttons.
                        if (showCocina) MenuButton("🍳  COCINA", Color(0xFF1A4A1A), btnHeight, btnFontSize, btnRadius, onCocinaClick)
                    }
                }
            }
            // Placed last in the Box, so the icons are drawn above the image and both halves and
            // receive touches in their corners first.
            MenuCornerIcons(
                isLinked = isLinked,
                onVincularClick = onVincularClick,
                onLogoutClick = { showLogoutDialog = true },
            )
        }
    } else {
        // Gradient heights grow with the device class so the dark bands still cover the logo and
        // the button stack as those get larger.
        val topGradientHeight = if (isLargeTablet) 360.dp else if (isTablet) 300.dp else 260.dp
        val bottomGradientHeight = if (isLargeTablet) 440.dp else if (isTablet) 380.dp else 320.dp
        val topSpacing = if (isTablet) 48.dp else 36.dp

        Box(modifier = Modifier.fillMaxSize()) {
            Image(
                painter = painterResource(id = R.drawable.menu),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The top band fades from dark to transparent downward, behind the logo area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(topGradientHeight)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color(0xCC000000),
                                Color(0x88000000),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            // The bottom band runs from transparent to dark, so the buttons sit on the darkest
            // part of the screen.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bottomGradientHeight)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color(0xEE000000),
                            ),
                        ),
                    ),
            )
            // statusBarsPadding is applied before the top padding, so the logo starts topSpacing
            // below the status bar instead of under it.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = topSpacing),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LogoCircular3D(
                    logoUrl = logoUrl,
                    sizeDp = logoSize,
                )
                // In this layout the name appears only on tablets; phones show just the logo,
                // leaving room for the buttons.
                if (isTablet && nombreRestaurante.isNotBlank()) {
                    Text(
                        text = nombreRestaurante,
                        color = Color.White,
                        fontSize = if (isLargeTablet) 24.sp else 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                }
            }

            MenuCornerIcons(
                isLinked = isLinked,
                onVincularClick = onVincularClick,
                onLogoutClick = { showLogoutDialog = true },
            )

            // navigationBarsPadding keeps the lowest button clear of the system navigation area,
            // and the vertical padding adds a further 28dp on phones or 36dp on tablets.
            Column(
                modifier = Modifier
                    .widthIn(max = maxBtnWidth)
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(
                        horizontal = 36.dp,
                        vertical = if (isTablet) 36.dp else 28.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(btnSpace),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MenuButton("ADMINISTRADOR", Color(0xFF8B1A1A), btnHeight, btnFontSize, btnRadius, onAdminClick)
                MenuButton("MESERO", Color(0xFF1A3A5C), btnHeight, btnFontSize, btnRadius, onMeseroClick)
                if (showCocina) MenuButton("🍳  COCINA", Color(0xFF1A4A1A), btnHeight, btnFontSize, btnRadius, onCocinaClick)
            }
        }
    }
}

/** Iconos de esquina del menú (vincular + cerrar sesión). */
@Composable
private fun BoxScope.MenuCornerIcons(
    isLinked: Boolean,
    onVincularClick: () -> Unit,
    onLogoutClick: () -> Unit,
) {
    // The logout icon is shown only on a linked device, because isLinked comes from whether a
    // restaurant id is stored.
    if (isLinked) {
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 12.dp, top = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // size comes before background, so the translucent rounded backdrop exactly covers the
            // 46dp touch target.
            IconButton(
                onClick = onLogoutClick,
                modifier = Modifier
                    .size(46.dp)
                    .background(Color(0x55FFFFFF), RoundedCornerShape(12.dp)),
                content = ComposableSingletonsPantallaMenu.cerrarSesionIcon,
            )
            Text(
                "Salir",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
    // The link icon is always shown. When the device is not linked it turns gold and its label
    // gets a second line, drawing attention to linking as the first step.
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .statusBarsPadding()
            .padding(top = 8.dp, end = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        IconButton(
            onClick = onVincularClick,
            modifier = Modifier
                .size(46.dp)
                .background(
                    color = if (isLinked) Color(0x55FFFFFF) else Color(0xCCFFD700),
                    shape = RoundedCornerShape(12.dp),
                ),
        ) {
            // The dark tint keeps the icon visible on the gold backdrop used when the device is
            // not linked.
            Icon(
                Icons.Filled.QrCodeScanner,
                contentDescription = "Vincular dispositivo",
                modifier = Modifier.size(26.dp),
                tint = if (isLinked) Color.White else Color(0xFF1A0A0A),
            )
        }
        // The fixed 11sp line height keeps the two-line unlinked label compact under the 46dp
        // button.
        Text(
            text = if (isLinked) "Vincular" else "Vincular\naquí",
            color = if (isLinked) Color.White.copy(alpha = 0.75f) else Color(0xFFFFD700),
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 11.sp,
        )
    }
}

/**
 * Each role button gets its look from the caller, so both layouts build identical stacks from the
 * same size values.
 */
@Composable
private fun MenuButton(
    text: String,
    color: Color,
    height: Dp,
    fontSize: Int,
    cornerRadius: Dp,
    onClick: () -> Unit,
) {
    // fillMaxWidth fills the parent column, so the button's width comes from that column's widthIn
    // cap minus its padding.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        shape = RoundedCornerShape(cornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = Color.White,
        ),
    ) {
        // fontSize arrives as a plain Int and is converted to sp here, so callers pass 15 or 16
        // rather than a unit value.
        Text(
            text = text,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
    }
}
