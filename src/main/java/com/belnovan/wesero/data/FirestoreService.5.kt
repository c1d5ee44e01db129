package com.belnovan.wesero.data

import com.google.firebase.firestore.FirebaseFirestore
import com.belnovan.wesero.data.entidades.DetalleOrden
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

// This file shows one section of the FirestoreService class. It covers closing an order
// and reassigning an open order to another waiter. The members used here but declared
// in other sections are:
//   private val base: DocumentReference
//   private val configurado: Boolean
class FirestoreService(private val db: FirebaseFirestore, private val restauranteId: String) {

    val todosDetallesOrdenes: Flow<List<DetalleOrden>>

    suspend fun cerrarOrden(ordenId: String, metodoPago: String) {
        if (!configurado) return
        val ordenRef = base.collection("ordenes").document(ordenId)
        val detallesSnap = ordenRef.collection("detalles").get().await()
        // A missing cantidad or precioUnitario counts as zero. For example, 3 × 12.5 adds 37.5,
        // and an order with no details closes with total 0.0.
        var total = 0.0
        detallesSnap.documents.forEach { doc ->
            val cantidad = (doc.getLong("cantidad") ?: 0L).toInt()
            val precio = doc.getDouble("precioUnitario") ?: 0.0
            total += cantidad * precio
        }
        // Sincronizar restauranteId en la subcolección de detalles
        val batch = db.batch()
        for (doc in detallesSnap.documents) {
            // Only details whose restauranteId differs are rewritten.
            if (doc.getString("restauranteId") != restauranteId) {
                batch.update(doc.reference, mapOf("restauranteId" to restauranteId))
            }
        }
        batch.update(ordenRef, mapOf(
            "estado" to "CERRADA",
            "fechaCierre" to System.currentTimeMillis(),
            "total" to total,
            "metodoPago" to metodoPago
        ))
        // The detail updates and the order close commit in one batch, so either all of them apply
        // or none do.
        batch.commit().await()
    }

    /** Reasigna una orden abierta a otro mesero y actualiza los pedidos pendientes en cocina. */
    suspend fun reasignarOrdenAMesero(
        ordenId: String,
        meseroOrigenId: String,
        nuevoMeseroId: String,
        nuevoMeseroNombre: String
    ): Boolean {
        if (!configurado || ordenId.isBlank() || meseroOrigenId.isBlank() || nuevoMeseroId.isBlank()) return false
        if (meseroOrigenId == nuevoMeseroId) return false
        val ordenRef = base.collection("ordenes").document(ordenId)
        val orden = ordenRef.get().await().toOrden() ?: return false
        // A closed order, or one held by another waiter, returns false before anything is written.
        if (orden.estado != "ABIERTA" || orden.meseroId != meseroOrigenId) return false
        ordenRef.update("meseroId", nuevoMeseroId).await()
        val pedidos = base.collection("pedidos_cocina").whereEqualTo("ordenId", ordenId).get().await()
        var batch = db.batch()
        var batchCount = 0
        for (doc in pedidos.documents) {
            val estado = doc.getString("estado") ?: ""
            // A missing estado counts as not pending, so that document is left unchanged.
            if (estado != "PENDIENTE") continue
            batch.update(doc.reference, mapOf(
                "meseroId" to nuevoMeseroId,
                "meseroNombre" to nuevoMeseroNombre
            ))
            batchCount++
            // Se confirma por tandas para no pasar el límite de escrituras por lote
            if (batchCount >= 450) {
                batch.commit().await()
                batch = db.batch()
                batchCount = 0
            }
        }
        if (batchCount > 0) batch.commit().await()
        return true
    }
}
