package com.belnovan.wesero.data

import com.google.firebase.firestore.QuerySnapshot
import com.belnovan.wesero.data.entidades.DetalleOrden
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.tasks.await

class FirestoreService {
    private val restauranteId: String
    val cocinaHabilitada: Flow<Boolean>
    val codigoAccesoCocina: Flow<String>

    private fun getCocinaRef() = getBase().collection("config").document("cocina")

    suspend fun isCocinaHabilitada(): Boolean {
        if (!getConfigurado()) return false
        return try {
            // A missing field or a failed read both count as disabled.
            getCocinaRef().get().await().getBoolean("habilitada") ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun setCocinaHabilitada(habilitada: Boolean) {
        if (!getConfigurado()) return
        // Merge keeps the other fields of the config document.
        getCocinaRef().set(mapOf("habilitada" to habilitada), com.google.firebase.firestore.SetOptions.merge()).await()
    }

    /**
     * Obtiene una sola vez los detalles de las órdenes cerradas, consultándolas en lotes de 24 órdenes.
     */
    suspend fun cargarDetallesOrdenesCerradas(snapshot: QuerySnapshot?): List<DetalleOrden> {
        // A null snapshot yields an empty list.
        val documents = snapshot?.documents ?: return emptyList()
        val ordenesCerradas = documents
            .mapNotNull { it.toOrden() }
            .filter { it.estado == "CERRADA" }
        val ordenIds = ordenesCerradas.map { it.id }
        if (ordenIds.isEmpty()) return emptyList()
        // Orders are fetched 24 at a time, in parallel within a batch, and each batch finishes
        // before the next starts. For example, 50 ids run as 24, 24 and 2. Results keep the id
        // order, and one failed fetch cancels its batch and throws.
        return ordenIds.chunked(24).flatMap { lote ->
            coroutineScope {
                lote.map { id -> async { detallesPorOrdenSync(id) } }.awaitAll().flatten()
            }
        }
    }

    fun detallesPorOrden(ordenId: String): Flow<List<DetalleOrden>> {
        if (!getConfigurado()) return flowOf(emptyList())
        return callbackFlow {
            val registration = getBase().collection("ordenes")
                .document(ordenId)
                .collection("detalles")
                .addSnapshotListener { snapshot, _ ->
                    val detalles = snapshot?.documents?.mapNotNull { it.toDetalleOrden(ordenId) } ?: emptyList()
                    trySend(detalles)
                }
            // Removes the listener when the collector cancels.
            awaitClose { registration.remove() }
        }
    }

    suspend fun detallesPorOrdenSync(ordenId: String): List<DetalleOrden> {
        if (!getConfigurado()) return emptyList()
        val snapshot = getBase().collection("ordenes").document(ordenId)
            .collection("detalles").get().await()
        return snapshot.documents.mapNotNull { it.toDetalleOrden(ordenId) }
    }

    suspend fun agregarDetalle(detalle: DetalleOrden): String {
        if (!getConfigurado()) return ""
        val docRef = getBase().collection("ordenes").document(detalle.ordenId)
            .collection("detalles").document()
        // The stored restauranteId is always this service's, whatever the detail carried.
        docRef.set(detalle.copy(restauranteId = restauranteId).toMap()).await()
        return docRef.id
    }

    suspend fun actualizarDetalle(detalle: DetalleOrden) {
        if (!getConfigurado()) return
        // Without merge, this set replaces the whole document.
        getBase().collection("ordenes").document(detalle.ordenId)
            .collection("detalles").document(detalle.id)
            .set(detalle.copy(restauranteId = restauranteId).toMap()).await()
    }

    suspend fun eliminarDetalle(detalle: DetalleOrden) {
        if (!getConfigurado()) return
        getBase().collection("ordenes").document(detalle.ordenId)
            .collection("detalles").document(detalle.id).delete().await()
    }

}
