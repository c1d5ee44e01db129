package com.belnovan.wesero.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Logo circular con efecto 3D + shadow dinámico.
 * - Fondo grande con radial gradient (simula luz proyectada).
 * - Aro gradiente con tamaño reducido para mostrar sombreado.
 * - Borde gradiente más visible y ajustado a padres.
 * - Fondo interno gris uniforme.
 * - Logo ajustado: si hay foto, Crop; si no, icono vectorial.
 * - Preparado para loading con spinner.
 */
@Composable
fun LogoCircular3D(
    logoUrl: String?,
    modifier: Modifier = Modifier,
    sizeDp: Dp = 118.dp,
    mostrarIndicador: Boolean = false
) {
    // Read here because ImageRequest.Builder needs a Context and composition locals can only be
    // read in composable scope.
    val context = LocalContext.current

    // Contenedor exterior (más grande para dar espacio al shadow radial)
    val containerSize = sizeDp + 44.dp

    // Radial shadow: un poco más grande que el logo
    val shadowSize = sizeDp + 18.dp

    // Aro gradiente: reducido para que se vea el sombreado radial debajo
    val ringSize = sizeDp + 4.dp

    // Banda visible entre aro y fondo interno (ajustada para que no sobresalga tanto)
    val bandMargin = 3.dp

    // Children of this Box are drawn in order, so the radial shadow lies beneath the ring. Its
    // footprint is set by containerSize, sizeDp + 44dp (162dp by default), not by sizeDp, so
    // callers should reserve that space.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {

        // ----- RADIAL SHADOW (simula proyección, invertida) -----
        Box(
            modifier = Modifier
                .size(containerSize)
                .background(
                    brush = Brush.radialGradient(
                        // stops: centro opaco -> transiciones -> transparente
                        0.0f to Color.Black.copy(alpha = 0.72f),
                        0.5f to Color.Black.copy(alpha = 0.38f),
                        0.80f to Color.Black.copy(alpha = 0.10f),
                        1.0f to Color.Transparent
                    ),
                    shape = CircleShape
                )
        )

        // ----- SOMBRA CONTEXTUAL (clip circular para evitar artifacts) -----
        Box(
            modifier = Modifier
                .size(shadowSize)
                .shadow(
                    elevation = 14.dp,
                    shape = CircleShape,
                    clip = false
                )
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF4C4C4C),
                            Color(0xFF1A1A1A),
                            Color.Black
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                    )
                )
                .padding(7.dp),
            contentAlignment = Alignment.Center
        ) {

            // ----- ARO GRADIENTE (reducido, con luz en bordes y sombra discreta) -----
            Box(
                modifier = Modifier
                    .size(ringSize)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFF0F0F0F),
                                Color(0xFF000000)
                            ),
                            start = Offset(Float.POSITIVE_INFINITY, 0f),
                            end = Offset(0f, Float.POSITIVE_INFINITY)
                        )
                    )
                    // padding interno deja ver la banda interior; ajusta si querés más/menos separación
                    .padding(bandMargin),
                contentAlignment = Alignment.Center
            ) {
                // ----- FONDO INTERNO (gris uniforme) + CONTENIDO (logo) -----
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(Color(0xFF1C1C1C)),
                    contentAlignment = Alignment.Center
                ) {

                    // The indicator takes precedence over the URL, so the spinner replaces even a
                    // valid logo until mostrarIndicador turns false.
                    if (mostrarIndicador) {
                        // The spinner keeps a fixed 36dp whatever sizeDp is, so it can overflow
                        // the inner circle when sizeDp is below about 38dp.
                        CircularProgressIndicator(
                            modifier = Modifier.size(36.dp),
                            strokeWidth = 3.dp,
                            color = Color(0xFFFFD700)
                        )
                    } else if (!logoUrl.isNullOrBlank()) {
                        // Null, empty and whitespace-only URLs skip this branch and show the
                        // fallback icon instead. The request is rebuilt on every recomposition of
                        // this branch.
                        val request = ImageRequest.Builder(context)
                            .data(logoUrl)
                            .crossfade(true)
                            .build()

                        // Crop fills the inner circle, which measures sizeDp - 2dp: the shadow
                        // box's content is sizeDp + 18 - 2*7 = sizeDp + 4 (exactly ringSize),
                        // minus 2*3 of band. With the default 118dp the photo occupies 116dp.
                        AsyncImage(
                            model = request,
                            contentDescription = "Logo del restaurante",
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The icon scales with sizeDp: 118dp * 0.42 gives about 49.6dp.
                        Icon(
                            imageVector = Icons.Filled.Restaurant,
                            contentDescription = "Sin logo",
                            modifier = Modifier.size(sizeDp * 0.42f),
                            tint = Color(0xFF5A3030)
                        )
                    }
                }
            }
        }
    }
}
