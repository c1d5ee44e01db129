package com.belnovan.wesero.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.MenuDigital
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.licencia.SuscripcionSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * When `configurado` is false, every flow emits a single fixed default and attaches no listener.
 */
class FirestoreService(private val restauranteId: String) {
    private val db: FirebaseFirestore = Firebase.firestore

    // ── Suscripción SaaS ──

    val suscripcionRestaurante: Flow<SuscripcionSnapshot?> =
        if (!configurado) flowOf(null) else callbackFlow {
            // This collection is keyed directly by restauranteId on `db`, not under `base`. A
            // missing document or a listener error sends null.
            val reg = db.collection("suscripciones_restaurante")
                .document(restauranteId)
                .addSnapshotListener { snap, _ ->
                    if (snap == null || !snap.exists()) {
                        trySend(null)
                        return@addSnapshotListener
                    }
                    trySend(snap.toSuscripcionSnapshot())
                }
            // The listener is removed when the collector stops.
            awaitClose { reg.remove() }
        }

    // ── Meseros ──

    val todosMeseros: Flow<List<Mesero>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // A listener error gives a null snapshot and sends an empty list. Documents that fail
            // to map are dropped.
            val reg = base.collection("meseros")
                .orderBy("nombre")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toMesero() } ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    // ── Platillos ──

    val todosPlatillos: Flow<List<Platillo>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            val reg = base.collection("platillos")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toPlatillo() }?.sortedBy { it.nombre } ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    /**
     * Availability is filtered on the client, so the whole collection is read.
     */
    val platillosDisponibles: Flow<List<Platillo>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            val reg = base.collection("platillos")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { it.toPlatillo() }
                        ?.filter { it.disponible }
                        ?.sortedBy { it.nombre }
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    // ── Ordenes (solo CERRADA) ──

    val todasOrdenesCerradas: Flow<List<Orden>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Only CERRADA orders pass, and the filtering happens on the client.
            val reg = base.collection("ordenes")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toOrden() }
                        ?.filter { it.estado == "CERRADA" } ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    // ── Detalles de ordenes ──

    /** Los `get` de detalles por orden van en paralelo, por lotes; cada cambio cancela la carga anterior. */
    val todosDetallesOrdenes: Flow<List<DetalleOrden>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // The snapshot callback is not a suspend function, so the per-order reads run in their
            // own scope. SupervisorJob keeps one failed child from cancelling the whole scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            var job: Job? = null
            val ordenesRef = base.collection("ordenes")
            val reg = ordenesRef.addSnapshotListener { snap, err ->
                if (err != null) {
                    // A listener error sends an empty list instead of closing the flow.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // A newer snapshot cancels the load still running, so an older, slower load does
                // not send its list after the newer one.
                job?.cancel()
                job = scope.launch {
                    // A null snapshot gives no ids, so an empty list is sent.
                    val ordenesIds = snap?.documents.orEmpty().map { it.id }
                    val lista = mutableListOf<DetalleOrden>()
                    // With 50 orders this runs batches of 24, 24 and 2. At most
                    // DETALLES_FETCH_PARALLEL reads are in flight, and each batch waits for the
                    // previous one.
                    ordenesIds.chunked(DETALLES_FETCH_PARALLEL).forEach { chunk ->
                        val detalles = chunk.map { ordenId ->
                            async {
                                // A failed read for one order adds no details for it, and the
                                // other orders are still included.
                                runCatching {
                                    base.collection("ordenes").document(ordenId).collection("detalles").get().await()
                                        .documents
                                        .mapNotNull { d -> d.toDetalleOrden(ordenId) }
                                }.getOrDefault(emptyList())
                            }
                        }.awaitAll()
                        detalles.forEach { lista.addAll(it) }
                    }
                    // The list is sent once, after every batch finishes, in the order of the
                    // snapshot documents.
                    trySend(lista)
                }
            }
            // The running load is cancelled and the listener removed before the scope itself is
            // cancelled.
            awaitClose {
                job?.cancel()
                reg.remove()
                scope.cancel()
            }
        }

    // ── Cocina ──

    val cocinaHabilitada: Flow<Boolean> =
        if (!configurado) flowOf(false) else callbackFlow {
            // A missing document or field sends false.
            val reg = cocinaRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getBoolean("habilitada") ?: false)
            }
            awaitClose { reg.remove() }
        }

    val codigoAccesoCocina: Flow<String> =
        if (!configurado) flowOf("") else callbackFlow {
            // A missing code is sent as an empty string, not null.
            val reg = cocinaRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("codigoAcceso") ?: "")
            }
            awaitClose { reg.remove() }
        }

    val pedidosCocinaActivos: Flow<List<PedidoCocina>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // The estado filter runs in the query, while sorting by nombre happens on the client.
            val reg = base.collection("pedidos_cocina")
                .whereEqualTo("estado", "PENDIENTE")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toPedidoCocina() }?.sortedBy { it.nombre } ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    // ── Logo del restaurante ──

    val logoUrl: Flow<String?> =
        if (!configurado) flowOf(null) else callbackFlow {
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("logoUrl"))
            }
            awaitClose { reg.remove() }
        }

    // ── QR de pago (URL en el documento del restaurante) ──

    val qrPagoUrl: Flow<String?> =
        if (!configurado) flowOf(null) else callbackFlow {
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("qrPagoUrl"))
            }
            awaitClose { reg.remove() }
        }

    // ── Nombre del restaurante ──

    val nombreRestaurante: Flow<String?> =
        if (!configurado) flowOf(null) else callbackFlow {
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("nombreRestaurante"))
            }
            awaitClose { reg.remove() }
        }

    // ── Categorías adicionales del catálogo ──

    val categoriasAdicionales: Flow<List<String>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Non-string and blank entries are dropped.
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                val lista = (snap?.get("categoriasAdicionales") as? List<*>)
                    ?.filterIsInstance<String>()
                    ?.filter { it.isNotBlank() }
                    ?: emptyList()
                trySend(lista)
            }
            awaitClose { reg.remove() }
        }

    // ── CLABE interbancaria ──

    val clabeInterbancaria: Flow<String?> =
        if (!configurado) flowOf(null) else callbackFlow {
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                val clabe = snap?.getString("clabeInterbancaria")?.trim().orEmpty()
                trySend(clabe.ifEmpty { null })
            }
            awaitClose { reg.remove() }
        }

    // ── Menus digitales ──

    val menusDigitales: Flow<List<MenuDigital>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            val reg = base.collection("menus_digitales")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toMenuDigital() } ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    companion object {
        /** Máximo de lecturas de detalles de orden en paralelo. */
        private const val DETALLES_FETCH_PARALLEL = 24
    }
}
