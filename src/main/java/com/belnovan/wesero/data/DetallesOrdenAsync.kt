/*
 * Loads the detail lines of one order through the service's detallesPorOrdenSync, returning an
 * empty list whenever that call throws an Exception.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.DetalleOrden

internal class DetallesOrdenAsync(
    private val service: FirestoreService,
    private val ordenId: String
) {

    suspend fun cargar(): List<DetalleOrden> {
        return try {
            service.detallesPorOrdenSync(ordenId)
        } catch (_: Exception) {
            emptyList()
        }
    }
}
