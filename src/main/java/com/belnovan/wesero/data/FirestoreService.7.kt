package com.belnovan.wesero.data

import com.google.firebase.firestore.Filter
import com.google.firebase.firestore.SetOptions
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

class FirestoreService {
    // ── Cocina: código de acceso ──────────────────────────────────────────

    suspend fun getCodigoAccesoCocina(): String? {
        if (!configurado) return null
        return try {
            // Any read failure returns null, the same as a missing field or an unconfigured
            // service.
            cocinaRef.get().await().getString("codigoAcceso")
        } catch (e: Exception) { null }
    }

    suspend fun guardarCodigoAccesoCocina(codigo: String) {
        if (!configurado) return
        // merge keeps the other fields already stored in the cocina document.
        cocinaRef.set(mapOf("codigoAcceso" to codigo), SetOptions.merge()).await()
    }

    // ── Cocina: pedidos tipo cola ─────────────────────────────────────────

    val pedidosCocinaActivos: Flow<List<PedidoCocina>> = callbackFlow {
        if (!configurado) { trySend(emptyList()); return@callbackFlow }
        val listener = base.collection("pedidos_cocina")
            .where(Filter.or(
                Filter.equalTo("estado", "PENDIENTE"),
                Filter.equalTo("estado", "PREPARANDO")
            ))
            .addSnapshotListener { snap, _ ->
                // Ordenar en memoria
                val lista = snap?.documents
                    ?.mapNotNull { PedidoCocina.fromMap(it.id, it.data?.toMap() ?: emptyMap()) }
                    ?.sortedBy { it.timestamp } ?: emptyList()
                // A listener error arrives as a null snapshot and is emitted as an empty list.
                // Orders go out oldest timestamp first, so the head of the list is the next order
                // to prepare.
                trySend(lista)
            }
        // Removing the listener when the collector cancels stops further snapshot callbacks.
        awaitClose { listener.remove() }
    }

    suspend fun crearPedidoCocina(pedido: PedidoCocina) {
        if (!configurado) return
        // document() makes a new id on every call, so retrying after a failure creates a duplicate
        // order.
        base.collection("pedidos_cocina").document().set(pedido.toMap()).await()
    }

    suspend fun marcarPedidoListo(pedidoId: String, meseroId: String, mesa: String) {
        if (!configurado) return
        // The order update runs first, and a failure there throws before any notification is
        // written. The two writes are not atomic, so if the second fails the order stays LISTO
        // with no notification.
        base.collection("pedidos_cocina").document(pedidoId).update("estado", "LISTO").await()
        base.collection("notificaciones_mesero").document().set(
            mapOf("meseroId" to meseroId, "mesa" to mesa, "leida" to false,
                  "timestamp" to System.currentTimeMillis())
        ).await()
    }

    // ── Encuestas de satisfacción ─────────────────────────────────────────

    // Se filtra SOLO por meseroId (whereEqualTo) y se ordena en memoria.
    fun encuestasPorMesero(meseroId: String): Flow<List<EncuestaSatisfaccion>> {
        // A blank meseroId returns an empty list and never queries.
        if (!configurado || meseroId.isBlank()) return flowOf(emptyList())
        return callbackFlow {
            val listener = base.collection("encuestas_satisfaccion")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents
                        ?.mapNotNull { it.toEncuestaSatisfaccion() }
                        ?.sortedByDescending { it.timestamp } ?: emptyList())
                }
            awaitClose { listener.remove() }
        }
    }

    fun todasEncuestasSatisfaccion(): Flow<List<EncuestaSatisfaccion>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            val listener = base.collection("encuestas_satisfaccion")
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents
                        ?.mapNotNull { it.toEncuestaSatisfaccion() }
                        ?.sortedByDescending { it.timestamp } ?: emptyList())
                }
            awaitClose { listener.remove() }
        }
    }

    // ── Asistencias por rango de fechas ──

    fun registrosAsistenciaEnRangoMillis(inicioMs: Long, finMs: Long): Flow<List<RegistroAsistencia>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            // Both bounds are inclusive. If inicioMs > finMs nothing matches. Results come oldest
            // first.
            val listener = base.collection("registros_asistencia")
                .whereGreaterThanOrEqualTo("marcaEnMillis", inicioMs)
                .whereLessThanOrEqualTo("marcaEnMillis", finMs)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents
                        ?.mapNotNull { it.toRegistroAsistencia() }
                        ?.sortedBy { it.marcaEnMillis } ?: emptyList())
                }
            awaitClose { listener.remove() }
        }
    }

}
