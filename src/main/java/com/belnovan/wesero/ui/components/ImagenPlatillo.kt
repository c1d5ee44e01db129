/*
 * Draws a dish picture chosen by an icon-type string. A "custom" type with a URI is loaded through
 * Coil, the four known names map to bundled drawables, and any other value falls back to a dark
 * box holding a plate emoji. For custom images the model first comes from the app-level cache,
 * when the application is a RestauranteApp, and is then replaced by the result of the cache's
 * sincronizar, with the raw URI as the fallback at each step.
 */
package com.belnovan.wesero.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.belnovan.wesero.R
import com.belnovan.wesero.RestauranteApp

@Composable
fun ImagenPlatillo(
    tipoIcono: String,
    imagenUri: String?,
    platilloId: String = "",
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    when {
        // A "custom" type with a null URI skips this branch and, matching no later case, ends in
        // the emoji box.
        tipoIcono == "custom" && imagenUri != null -> {
            // If the application is not a RestauranteApp, the safe cast gives null, so the raw URI
            // is shown and no sync runs.
            val app = context.applicationContext as? RestauranteApp
            val cache = app?.platilloImagenesCache
            // Keyed on both id and URI, so a different dish or a new URI resets the model instead
            // of keeping the previous dish's image.
            var modelo by remember(platilloId, imagenUri) {
                mutableStateOf(cache?.modeloPreferidoInmediato(platilloId, imagenUri) ?: imagenUri)
            }
            // Show the cached model right away, then replace it with the synchronized one
            LaunchedEffect(platilloId, imagenUri) {
                modelo = cache?.modeloPreferidoInmediato(platilloId, imagenUri) ?: imagenUri
                if (cache != null) {
                    // A null result from sincronizar falls back to the original URI.
                    modelo = cache.sincronizar(platilloId, imagenUri) ?: imagenUri
                }
            }
            // If loading fails, Coil shows the launcher foreground drawable, and the crossfade
            // softens the switch from the cached model to the synced one.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(modelo)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = modifier,
                error = painterResource(R.drawable.ic_launcher_foreground),
                contentScale = ContentScale.Crop
            )
        }
        tipoIcono == "pizza" -> {
            Image(
                painter = painterResource(R.drawable.pizza),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop
            )
        }
        tipoIcono == "taco" -> {
            Image(
                painter = painterResource(R.drawable.taco),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop
            )
        }
        tipoIcono == "soda" -> {
            Image(
                painter = painterResource(R.drawable.soda),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop
            )
        }
        tipoIcono == "agua" -> {
            Image(
                painter = painterResource(R.drawable.agua),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop
            )
        }
        else -> {
            // Also reached for "custom" with no URI.
            Box(
                modifier = modifier
                    .background(Color(0xFF1E3A5A)),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "🍽️", fontSize = 22.sp)
            }
        }
    }
}
