package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.Platillo
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

class FirestoreService {

    /** Flow reactivo de TODAS las comandas cerradas, en tiempo real. */
    val todasOrdenesCerradas: Flow<List<Orden>>

    // ── Platillos (Catálogo) ──────────────────────────────────────────────────────

    suspend fun agregarPlatillo(platillo: Platillo): String {
        // Returns an empty id and writes nothing when not configured.
        if (!configurado) return ""
        // document() generates the id locally, before the write.
        val docRef = base.collection("platillos").document()
        docRef.set(platillo.toMap()).await()
        return docRef.id
    }

    suspend fun actualizarPlatillo(platillo: Platillo) {
        if (!configurado) return
        // set without merge replaces the whole stored document with toMap().
        base.collection("platillos").document(platillo.id)
            .set(platillo.toMap()).await()
    }

    suspend fun cambiarDisponibilidadPlatillo(id: String, disponible: Boolean) {
        if (!configurado) return
        // Firestore's update fails if the document does not exist.
        base.collection("platillos").document(id).update("disponible", disponible).await()
    }

    suspend fun eliminarPlatillo(id: String) {
        if (!configurado) return
        base.collection("platillos").document(id).delete().await()
    }

    // ── Comandas (Órdenes abiertas) ───────────────────────────────────────────────

    /**
     * Flow en tiempo real de las comandas ABIERTAS del mesero indicado,
     * ordenadas en Kotlin de la más antigua a la más reciente.
     */
    fun ordenesAbiertasPorMesero(meseroId: String): Flow<List<Orden>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Only meseroId is queried; the estado filter and sort run in memory, so every
            // snapshot loads all of this waiter's orders.
            val registration = base.collection("ordenes")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { doc -> doc.toOrden() }
                        ?.filter { it.estado == "ABIERTA" }
                        ?.sortedBy { it.fechaHora }
                        ?: emptyList()
                    trySend(lista)
                }
            // Removes the listener when the collector cancels; callbackFlow throws if the block
            // ends without awaitClose.
            awaitClose { registration.remove() }
        }

    /**
     * Flow reactivo de las comandas CERRADAS del mesero, en tiempo real.
     * Orden Kotlin: la más reciente primero.
     */
    fun ordenesCerradasPorMesero(meseroId: String): Flow<List<Orden>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            val registration = base.collection("ordenes")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { doc -> doc.toOrden() }
                        ?.filter { it.estado == "CERRADA" }
                        ?.sortedByDescending { it.fechaHora }
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { registration.remove() }
        }

    /** Abre una comanda nueva y devuelve su ID generado por Firestore. */
    suspend fun abrirOrden(orden: Orden): String {
        if (!configurado) return ""
        val docRef = base.collection("ordenes").document()
        docRef.set(orden.toMap()).await()
        return docRef.id
    }

}
