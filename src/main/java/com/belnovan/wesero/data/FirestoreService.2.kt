package com.belnovan.wesero.data

import android.content.Context
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

/**
 * Acceso a los datos del restaurante en Firestore: meseros y registros de asistencia.
 */
class FirestoreService(context: Context) {

    private val restauranteId: String = ""

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /** Documento del restaurante: /restaurantes/{restauranteId}. */
    private val base: DocumentReference
        get() = db.collection("restaurantes").document(restauranteId)

    /** `true` si hay un id de restaurante configurado. */
    private val configurado: Boolean
        get() = restauranteId.isNotBlank()

    /**
     * Busca un mesero activo por su código. Devuelve `null` si no existe, está
     * desactivado o no hay restaurante configurado.
     */
    suspend fun buscarMeseroPorCodigo(codigo: String): Mesero? {
        if (!configurado) return null
        val snap = base.collection("meseros")
            .whereEqualTo("codigo", codigo)
            .get()
            .await()
        // Several documents may share a code. Documents that toMesero() cannot map are skipped,
        // and the first active one wins.
        return snap.documents
            .mapNotNull { it.toMesero() }
            .firstOrNull { it.activo }
    }

    /** `true` si ya hay un mesero con ese código (para no repetirlos). */
    suspend fun codigoExiste(codigo: String): Boolean {
        if (!configurado) return false
        val snap = base.collection("meseros")
            .whereEqualTo("codigo", codigo)
            .limit(1)
            .get()
            .await()
        // limit(1) is enough because only existence matters.
        return !snap.isEmpty
    }

    suspend fun agregarMesero(mesero: Mesero): String {
        if (!configurado) return ""
        val ref = base.collection("meseros").document()
        ref.set(mesero.toMap()).await()
        return ref.id
    }

    suspend fun actualizarMesero(mesero: Mesero) {
        if (!configurado) return
        // set() completo: reemplaza el documento entero con los campos del Mesero.
        base.collection("meseros").document(mesero.id).set(mesero.toMap()).await()
    }

    /** Borra el documento del mesero. */
    suspend fun eliminarMesero(id: String) {
        if (!configurado) return
        base.collection("meseros").document(id).delete().await()
    }

    // ======================================================================================
    //  REGISTROS DE ASISTENCIA
    // ======================================================================================

    /** Escucha los registros cuyo [RegistroAsistencia.diaLocal] coincide, ordenados. */
    fun registrosAsistenciaDelDia(diaLocal: String): Flow<List<RegistroAsistencia>> {
        // When not configured, the flow emits one empty list and completes.
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            val reg: ListenerRegistration = base.collection("registros_asistencia")
                .whereEqualTo("diaLocal", diaLocal)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents?.mapNotNull { it.toRegistroAsistencia() }?.sortedBy { it.id }
                        ?: emptyList())
                }
            // Keeps the flow open until the collector cancels, then removes the Firestore listener
            // so it does not outlive its collector.
            awaitClose { reg.remove() }
        }
    }

    /** Escucha los registros de UN colaborador en un día local, ordenados. */
    fun registrosAsistenciaDePersonalEnDia(personalId: String, diaLocal: String): Flow<List<RegistroAsistencia>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            val reg: ListenerRegistration = base.collection("registros_asistencia")
                .whereEqualTo("diaLocal", diaLocal)
                .whereEqualTo("personalId", personalId)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents?.mapNotNull { it.toRegistroAsistencia() }?.sortedBy { it.id }
                        ?: emptyList())
                }
            awaitClose { reg.remove() }
        }
    }

    /** Registra una asistencia. El documento lleva su `id` (= id del doc) adentro. */
    suspend fun agregarRegistroAsistencia(registro: RegistroAsistencia): String {
        if (!configurado) return ""
        val ref = base.collection("registros_asistencia").document()
        // The id is generated on the client before the write, so the stored document already
        // contains its own id. copy() leaves the caller's registro untouched.
        ref.set(registro.copy(id = ref.id).toMapAsistencia()).await()
        return ref.id
    }

}
