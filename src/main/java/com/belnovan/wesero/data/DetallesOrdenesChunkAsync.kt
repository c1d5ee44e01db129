/*
 * Fetches details for a batch of order ids concurrently, starting one async job per id in the
 * caller's scope, each through DetallesOrdenAsync.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.DetalleOrden
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class DetallesOrdenesChunkAsync(
    private val chunk: List<String>,
    private val service: FirestoreService
) {

    suspend fun cargar(scope: CoroutineScope): List<DetalleOrden> {
        val despachos = chunk.map { ordenId ->
            scope.async {
                DetallesOrdenAsync(service, ordenId).cargar()
            }
        }
        // awaitAll keeps chunk order, so the first id's details come first, and an id whose load
        // failed adds nothing.
        return despachos.awaitAll().flatten()
    }
}
