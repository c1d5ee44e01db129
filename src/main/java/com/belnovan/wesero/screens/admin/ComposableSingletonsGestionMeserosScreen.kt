/*
 * Holds fixed composable lambdas (texts, icons and a spacer) as vals, each created once when the
 * object initializes, so every use gets the same lambda instance. Lambdas typed RowScope.() ->
 * Unit fit Row-based content slots such as Material3 button content. Plain () -> Unit ones fit
 * slots without a receiver, such as dialog titles. None takes parameters or reads state, so none
 * can change per waiter. They can be used in any order.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable contents reused by the waiter management screen.
@Suppress("TestFunctionName", "unused")
internal object ComposableSingletonsGestionMeserosScreen {

    /**
     * The gold 0xFFFFD700 is a separate literal here, in entendidoText and in the star tint of
     * encuestasContent, so changing one leaves the others as they are.
     */
    internal val cerrarText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cerrar",
            color = Color(0xFFFFD700),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * With no RowScope receiver, this lambda cannot use Row-only modifiers such as weight.
     */
    internal val nuevaContrasenaTitle: @Composable () -> Unit = {
        Text(
            text = "Nueva contraseña de supervisor",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    internal val entendidoText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entendido",
            color = Color(0xFFFFD700),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike eliminarPersonalTitle, this title is not bold and is white rather than red.
     */
    internal val desactivarPersonalTitle: @Composable () -> Unit = {
        Text(
            text = "Desactivar personal",
            color = Color.White
        )
    }

    internal val desactivarText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desactivar",
            color = Color(0xFFFF6B6B),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This body is identical to eliminarCancelarText, but the two are separate vals, so editing
     * one leaves the other unchanged.
     */
    internal val desactivarCancelarText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = Color(0xFFCCAAAA)
        )
    }

    internal val eliminarPersonalTitle: @Composable () -> Unit = {
        Text(
            text = "Eliminar personal",
            color = Color(0xFFFF6B6B),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * No color is set, so the text takes the content color of the enclosing component.
     */
    internal val eliminarText: @Composable RowScope.() -> Unit = {
        Text(
            text = "ELIMINAR",
            fontWeight = FontWeight.Bold
        )
    }

    internal val eliminarCancelarText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = Color(0xFFCCAAAA)
        )
    }

    internal val volverIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = Color.White
        )
    }

    /**
     * Adds 80.dp of empty height as a lazy list item body. It has no content, so it only takes up
     * space.
     */
    internal val spacerForFab: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(80.dp))
    }

    /**
     * The icon has a content description because this lambda holds no text. The icons in
     * verQrContent, encuestasContent and nuevaContrasenaContent pass null and rely on the Text
     * beside them.
     */
    internal val agregarPersonalIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Agregar personal"
        )
    }

    /**
     * The 6.dp horizontal and 2.dp vertical padding wrap the text itself. This lambda sets no
     * background or shape.
     */
    internal val inactivoBadge: @Composable () -> Unit = {
        Text(
            text = "INACTIVO",
            modifier = Modifier
                .padding(6.dp, 2.dp),
            color = Color(0xFFFF6B6B),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The Row lays out an 18.dp icon, a 6.dp gap and then the label, all in light blue 0xFF81D4FA.
     */
    internal val verQrContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCode,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF81D4FA)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Ver código QR",
            color = Color(0xFF81D4FA),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * This differs from desactivarText by its 12.sp size and normal weight, where desactivarText
     * is bold at the default size.
     */
    internal val desactivarAccionText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desactivar",
            color = Color(0xFFFF6B6B),
            fontSize = 12.sp
        )
    }

    /**
     * Matches desactivarAccionText in size and differs only in label and green color 0xFF81C784.
     */
    internal val activarAccionText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Activar",
            color = Color(0xFF81C784),
            fontSize = 12.sp
        )
    }

    internal val encuestasContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFFD700)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Encuestas de calidad del mesero",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val nuevaContrasenaContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFFAB40)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Nueva contraseña de acceso",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Smaller than the other icon rows, with a 15.dp icon, a 4.dp gap and 11.sp text, all in dark
     * red 0xFF8B3333.
     */
    internal val eliminarAccionContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "Eliminar",
            modifier = Modifier.size(15.dp),
            tint = Color(0xFF8B3333)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Eliminar",
            color = Color(0xFF8B3333),
            fontSize = 11.sp
        )
    }
}
