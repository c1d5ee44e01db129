/*
 * Keeps two shared composable lambdas in one object, created once on first access, so every caller
 * reuses the same instances.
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

object ComposableSingletonsDetalleReporteMeseroScreen {
  /**
   * This back icon is a separate instance from the matching ones in other objects, so editing it
   * changes only this object.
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
   * The LazyItemScope receiver means this can only be passed as lazy list item content, where it
   * adds 24 dp of empty vertical space.
   */
  internal val itemSpacer: @Composable LazyItemScope.() -> Unit =
    { Spacer(Modifier.height(24.dp)) }
}
