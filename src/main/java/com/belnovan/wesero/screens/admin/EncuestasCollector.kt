/*
 * Copies every EncuestaSatisfaccion list a flow emits into a Compose MutableState, so composables
 * reading it recompose with the latest list.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.runtime.MutableState
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import kotlinx.coroutines.flow.FlowCollector

internal class EncuestasCollector(private val encuestas: MutableState<List<EncuestaSatisfaccion>>) :
    FlowCollector<List<EncuestaSatisfaccion>> {
    override suspend fun emit(value: List<EncuestaSatisfaccion>) {
        encuestas.value = value
    }
}
