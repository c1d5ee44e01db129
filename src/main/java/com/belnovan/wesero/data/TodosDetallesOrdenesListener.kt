/*
 * Hands one Firestore query snapshot to the service's cargarDetallesOrdenesCerradas and pushes the
 * resulting detail list into a producer channel.
 */
package com.belnovan.wesero.data

import com.google.firebase.firestore.QuerySnapshot
import com.belnovan.wesero.data.entidades.DetalleOrden
import kotlinx.coroutines.channels.ProducerScope

internal class TodosDetallesOrdenesListener(
    private val service: FirestoreService,
    private val snapshot: QuerySnapshot,
    private val canal: ProducerScope<List<DetalleOrden>>
) {

    suspend fun ejecutar() {
        // trySend never suspends, so if the channel is closed or full this list is dropped rather
        // than awaited.
        canal.trySend(service.cargarDetallesOrdenesCerradas(snapshot))
    }
}
