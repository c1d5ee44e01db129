/*
 * Holds four fixed composable lambdas, each built once when the object is first used, so every
 * caller shares the same instance instead of creating a new lambda. The text and icon settings are
 * fixed inside each lambda.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsCrearMeseroScreen {
  /**
   * The receiver is RowScope, so this fits row-scoped slots such as a button's content. It cannot
   * be passed where a plain () -> Unit is expected.
   */
  internal val entendidoText: @Composable RowScope.() -> Unit =
    {
      Text(
        "ENTENDIDO",
        fontWeight = FontWeight.Bold,
      )
    }

  /**
   * Color, weight and size are all fixed here, so callers cannot restyle this text; a different
   * look needs a new lambda.
   */
  internal val personalRegistradoText: @Composable () -> Unit =
    {
      Text(
        "\u2713 Personal registrado",
        color = Color(0xFFFFD700),
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
      )
    }

  /**
   * contentDescription is the label screen readers announce for the icon.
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
   * Only the color is set; font size and weight come from the surrounding theme's text style.
   */
  internal val nombreCompletoLabel: @Composable () -> Unit =
    {
      Text(
        "Nombre completo",
        color = Color(0xFFFFCCCC),
      )
    }
}
