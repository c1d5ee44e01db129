/*
 * Holds the fixed pieces of UI used when closing an order: button labels, dialog titles, list
 * separators and spacers, and text-field decorations. Each piece is stored once as a composable
 * lambda in a single object. The lambda's receiver type decides where it can be used. RowScope
 * values must run inside a row scope, such as a button's content. LazyItemScope values fit as lazy
 * list item bodies. Plain values fit any composable slot. None takes parameters or reads state, so
 * each renders the same on every call and needs no call order.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambda singletons shared by the close-order screen.
object ComposableSingletonsCerrarOrdenScreen {
    /**
     * Each value is built once and reused, so the same lambda instance reaches every
     * recomposition.
     */
    internal val confirmarButtonText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text("CONFIRMAR", fontWeight = FontWeight.Bold) }

    /**
     * Unlike the confirm label, this sets a color and no bold weight.
     */
    internal val cancelarText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text("Cancelar", color = Color(0xFF4FC3F7)) }

    /**
     * The icon and the text share one tint value. The Row puts them 8 dp apart and centers them
     * vertically. The icon's contentDescription is null, so accessibility services announce only
     * the text.
     */
    internal val ventaCerradaTitle: @Composable () -> Unit = @Composable fun() {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Color(0xFF81C784),
                )
                Text(text = "¡Venta cerrada!", color = Color(0xFF81C784), fontWeight = FontWeight.Bold)
            }
        }

    /**
     * The 4 dp vertical padding adds 4 dp above and 4 dp below the line, 8 dp in all.
     */
    internal val divisorPagoItem: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFF1A3A5C)) }

    /**
     * The body matches the divider above, but it is a separate instance so the two slots stay
     * separate.
     */
    internal val divisorFinalItem: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFF1A3A5C)) }

    /**
     * The 18 dp icon is followed by an 8 dp spacer, then the bold text. The icon has no
     * description because the text already names the action.
     */
    internal val enviarTicketButtonText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
            Icon(imageVector = Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Enviar ticket por WhatsApp", fontWeight = FontWeight.Bold)
        }

    /**
     * Same color as the cancel label, with bold weight added.
     */
    internal val finalizarText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text("Finalizar", color = Color(0xFF4FC3F7), fontWeight = FontWeight.Bold) }

    /**
     * Draws nothing, for a slot that requires a composable but should show no content.
     */
    internal val emptyContent: @Composable () -> Unit =
        @Composable fun() {}

    /**
     * This is the only icon here with a description, because it appears without accompanying text.
     * AutoMirrored flips the arrow in right-to-left layouts.
     */
    internal val volverIcon: @Composable () -> Unit = @Composable fun() { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White) }

    /**
     * The header and its 8 dp spacer are emitted as one item, so they scroll together.
     */
    internal val resumenPedidoItem: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() {
            Text(text = "Resumen del pedido", color = Color(0xFF4FC3F7), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
        }

    /**
     * Uses 8 dp vertical padding, double that of the other dividers.
     */
    internal val divisorTotalItem: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFF1A3A5C)) }

    internal val espacioTotalItem: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { Spacer(Modifier.height(8.dp)) }

    internal val montoRecibidoLabel: @Composable () -> Unit = @Composable fun() { Text("Monto recibido", color = Color(0xFFB0D4F1)) }

    internal val montoPlaceholder: @Composable () -> Unit = @Composable fun() { Text("0.00", color = Color(0xFF3A5A7A)) }

    /**
     * The dollar sign is a Text rather than an Icon, so it takes a font weight and a text color.
     */
    internal val signoPesoIcon: @Composable () -> Unit = @Composable fun() { Text(text = "$", color = Color(0xFFFFD700), fontWeight = FontWeight.Bold) }

    /**
     * Same layout as the ticket button, but the text is set to 13 sp.
     */
    internal val enviarClabeButtonText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
            Icon(imageVector = Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Enviar clabe por WhatsApp", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

    /**
     * At 24 dp, this is the tallest spacer here, three times espacioTotalItem.
     */
    internal val espacioFinalItem: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { Spacer(Modifier.height(24.dp)) }

    /**
     * Plain white text with no icon, unlike ventaCerradaTitle.
     */
    internal val confirmarCierreTitle: @Composable () -> Unit = @Composable fun() { Text("¿Confirmar cierre?", color = Color.White, fontWeight = FontWeight.Bold) }
}
