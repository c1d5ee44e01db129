package com.belnovan.wesero.screens.cocina

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.*

import com.belnovan.wesero.data.entidades.PedidoCocina

import kotlin.jvm.internal.Lambda

class ItemsIndexedContentLambda(
    private val items: List<Any?>,
    private val pedidoDetalleDelegate: MutableState<PedidoCocina?>,
) : Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C498@21519L26:LazyGridDsl.kt#7791vq")
        var changed = changed
        var pedidoDetalle: PedidoCocina? by pedidoDetalleDelegate
        // Scope state fills bits 0x6: 4 if changed, 2 if same, unless the caller already set them.
        changed = changed or
            (if ((changed and 0x0006) != 0) {
                0
            } else if (composer.changed(scope)) {
                4
            } else {
                2
            })
        // Index state fills bits 0x30: 32 if changed, 16 if same.
        changed = changed or
            if ((changed and 0x0030) != 0) {
                0
            } else if (composer.changed(index)) {
                32
            } else {
                16
            }
        // Skip only when neither the scope nor the index changed and the composer allows skipping
        if ((changed and 0x0093) != 0x0092 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1229287273,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:498)",
                )
            }
            // Every item must be a PedidoCocina, or this cast throws.
            val pedido = items[index] as PedidoCocina
            composer.startReplaceGroup(-100765791)
            sourceInformation(composer, "C*240@10457L26,236@10240L273:PantallaCocinaScreen.kt#owyk04")
            // The shown number is one-based, so index 0 displays as 1.
            val numero = index + 1
            // Click handler is remembered per pedido instance
            sourceInformationMarkerStart(composer, -557433141, "CC(remember):PantallaCocinaScreen.kt#9igjgp")
            val pedidoChanged = composer.changedInstance(pedido)
            var remembered = composer.rememberedValue()
            // A new click handler is stored only on first composition or when a different pedido
            // instance arrives.
            if (pedidoChanged || remembered == Composer.Empty) {
                remembered = { pedidoDetalle = pedido }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Moves the index state into the third argument's slot: 16 shifted left 3 gives 128,
            // and 32 gives 256.
            PostItPedido(
                pedido,
                numero,
                index,
                onClick,
                composer,
                (changed and 0x007e) shl 3 and 0x0380,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
