/*
 * Provides a back-arrow icon and a list spacer as single shared lambdas, initialized once when the
 * object is first referenced.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsEncuestasCalidadMeseroScreen {
  /**
   * The AutoMirrored variant flips the arrow in right-to-left layouts, so it still points toward
   * the start edge.
   */
  internal val volverIcon: @Composable () -> Unit =
    {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Volver",
        tint = Color.White,
      )
    }

  /**
   * Sets only the height, so as a lazy list item it pushes the following items 24 dp further
   * along.
   */
  internal val itemSpacer: @Composable LazyItemScope.() -> Unit =
    { Spacer(Modifier.height(24.dp)) }
}
