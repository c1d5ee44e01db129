package com.belnovan.wesero.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.data.entidades.NotificacionMesero
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

class FirestoreService(private val restauranteId: String) {

    // Flujo con todos los registros de asistencia del historial
    fun todosRegistrosAsistencia(): Flow<List<RegistroAsistencia>> {
        // Without configuration, the flow emits one empty list and completes.
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            val registration = base.collection("registros_asistencia")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { it.toRegistroAsistencia() }
                        ?.sortedBy { it.timestamp }
                        ?: emptyList()
                    // A failed snapshot arrives as null and is sent as an empty list. The error
                    // itself is ignored.
                    trySend(lista)
                }
            // Removes the listener once the collector cancels.
            awaitClose { registration.remove() }
        }
    }

    // Guarda una encuesta de satisfacción.
    suspend fun guardarEncuestaSatisfaccion(encuesta: EncuestaSatisfaccion): String {
        // When not configured, nothing is written and the returned id is empty.
        if (!configurado) return ""
        // document() creates the id locally, so it is known before the write and can be stored
        // inside the document.
        val ref = base.collection("encuestas_satisfaccion").document()
        // The id and restauranteId always come from this service, replacing whatever the encuesta
        // held.
        ref.set(encuesta.copy(id = ref.id, restauranteId = restauranteId).toMapEncuesta()).await()
        return ref.id
    }

    // ─── Notificaciones a meseros ────────────

    /** Escucha las notificaciones NO leídas de un mesero (ordenadas). */
    fun notificacionesMesero(meseroId: String): Flow<List<NotificacionMesero>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            // Only meseroId is queried. Filtering out read notifications and ordering them happen
            // on the device, over all of that waiter's notifications.
            val registration = base.collection("notificaciones_mesero")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { it.toNotificacion() }
                        ?.filter { !it.leida }
                        ?.sortedBy { it.timestamp }
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { registration.remove() }
        }
    }

    /** Marca una notificación como leída. */
    suspend fun marcarNotificacionLeida(id: String) {
        if (!configurado) return
        base.collection("notificaciones_mesero").document(id).update("leida", true).await()
    }

    // ─── Configuración del restaurante ─────────────────

    private val restauranteRef: DocumentReference get() = base.collection("config").document("restaurante")

    val logoUrl: Flow<String>
    val qrPagoUrl: Flow<String>
    val nombreRestaurante: Flow<String>
    val categoriasAdicionales: Flow<List<String>>
    val clabeInterbancaria: Flow<String>

    suspend fun setLogoUrl(url: String) {
        if (!configurado) return
        // merge keeps the other fields of config/restaurante.
        restauranteRef.set(mapOf("logoUrl" to url), SetOptions.merge()).await()
    }

    suspend fun setQrPagoUrl(url: String) {
        if (!configurado) return
        restauranteRef.set(mapOf("qrPagoUrl" to url), SetOptions.merge()).await()
    }

    // ─── Nombre del restaurante ──────────────

    suspend fun setNombreRestaurante(nombre: String) {
        if (!configurado) return
        restauranteRef.set(mapOf("nombreRestaurante" to nombre), SetOptions.merge()).await()
    }

    // ─── Categorías adicionales del menú ──
    //
    // Se guardan en una lista de texto dentro del documento del restaurante.

    /** Agrega una categoría al historial si no existe todavía. */
    suspend fun agregarCategoriaAdicional(nombre: String) {
        if (!configurado) return
        val limpia = nombre.trim()
        if (limpia.isBlank()) return
        val snap = restauranteRef.get().await()
        // Stored entries that are not strings or are blank are dropped here, and so vanish from
        // the document on the next write.
        val actuales = (snap.get("categoriasAdicionales") as? List<*>).orEmpty()
            .mapNotNull { it as? String }
            .filter { it.isNotBlank() }
            .toMutableList()
        // The match is exact and case-sensitive after trimming. A name that already exists causes
        // no write.
        if (limpia !in actuales) {
            actuales.add(limpia)
            restauranteRef.set(mapOf("categoriasAdicionales" to actuales), SetOptions.merge()).await()
        }
    }
}
