package com.belnovan.wesero.ui.utils

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Ancho máximo del contenido en tabletas (y de los botones en teléfonos). */
val tabletContentMaxWidth: Dp = 600.dp

/** Tableta: el lado corto de la pantalla mide al menos 600 dp. */
@Composable
fun rememberIsTablet(): Boolean = LocalConfiguration.current.smallestScreenWidthDp >= 600

/** Tableta grande: el lado corto mide al menos 720 dp. */
@Composable
fun rememberIsLargeTablet(): Boolean = LocalConfiguration.current.smallestScreenWidthDp >= 720

@Composable
fun rememberIsLandscape(): Boolean =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
