package com.belnovan.wesero.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Oscuro, como las pantallas: fondos casi negros y acentos claros.
@Composable
fun WeseroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
