/*
 * Holds a back-arrow icon as a shared composable lambda, built once for reuse. Screen readers
 * announce it as "Volver", and its fixed white tint ignores the theme.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsReportesHubScreen {
    val volverIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White) }
}
