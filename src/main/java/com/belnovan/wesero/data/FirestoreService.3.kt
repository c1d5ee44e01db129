package com.belnovan.wesero.data

import com.google.firebase.firestore.FirebaseFirestore
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class FirestoreService {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    val todosPlatillos: Flow<List<Platillo>> = callbackFlow {
        // When not configured, collectors get one empty list and the flow completes.
        if (!getConfigurado()) { trySend(emptyList()); close(); return@callbackFlow }
        val ref = getBase().collection("platillos").orderBy("categoria")
        val listener = ref.addSnapshotListener { snapshot, _ ->
            val list = snapshot?.documents?.mapNotNull { doc ->
                try {
                    // Soft-deleted dishes are left out; a missing "disponible" counts as
                    // available, and precio is narrowed from Long with toInt.
                    if (doc.getBoolean("deleted") == true) return@mapNotNull null
                    Platillo(
                        firebaseId = doc.id,
                        nombre = doc.getString("nombre") ?: "",
                        precio = (doc.getLong("precio") ?: 0L).toInt(),
                        categoria = doc.getString("categoria") ?: "",
                        disponible = doc.getBoolean("disponible") != false,
                        deleted = false,
                        updatedAt = doc.getLong("updatedAt") ?: 0L
                    )
                } catch (e: Exception) { null }
            } ?: emptyList()
            trySend(list)
        }
        // The listener is removed when the collector cancels.
        awaitClose { listener.remove() }
    }

    val platillosDisponibles: Flow<List<Platillo>> = callbackFlow {
        if (!getConfigurado()) { trySend(emptyList()); close(); return@callbackFlow }
        val ref = getBase().collection("platillos")
            .whereEqualTo("disponible", true)
        val listener = ref.addSnapshotListener { snapshot, _ ->
            val list = snapshot?.documents?.mapNotNull { doc ->
                try {
                    if (doc.getBoolean("deleted") == true) return@mapNotNull null
                    Platillo(
                        firebaseId = doc.id,
                        nombre = doc.getString("nombre") ?: "",
                        precio = (doc.getLong("precio") ?: 0L).toInt(),
                        categoria = doc.getString("categoria") ?: "",
                        disponible = doc.getBoolean("disponible") != false,
                        deleted = false,
                        updatedAt = doc.getLong("updatedAt") ?: 0L
                    )
                } catch (e: Exception) { null }
            }?.sortedBy { it.categoria } ?: emptyList()
            trySend(list)
        }
        awaitClose { listener.remove() }
    }

    suspend fun registrosAsistenciaDePersonalEnDiaSync(personalId: String, diaLocal: String): List<RegistroAsistencia> {
        if (!getConfigurado()) return emptyList()
        val snap = getBase().collection("registros_asistencia")
            .whereEqualTo("diaLocal", diaLocal)
            .whereEqualTo("personalId", personalId)
            .get().await()
        return snap.documents.mapNotNull { toRegistroAsistencia(it) }
            .sortedBy { it.timestampMillis }
    }

    suspend fun registrosAsistenciaDelDiaSync(diaLocal: String): List<RegistroAsistencia> {
        if (!getConfigurado()) return emptyList()
        val snap = getBase().collection("registros_asistencia")
            .whereEqualTo("diaLocal", diaLocal)
            .get().await()
        return snap.documents.mapNotNull { toRegistroAsistencia(it) }
            .sortedBy { it.timestampMillis }
    }

    suspend fun cerrarAsistenciasAbiertasDelDia(diaLocal: String) {
        if (!getConfigurado()) return
        val registros = registrosAsistenciaDelDiaSync(diaLocal)
        val porPersonal = registros.groupBy { it.personalId }
        val finDia = finDelDiaMillisLocal(diaLocal)
        val nuevos = mutableListOf<RegistroAsistencia>()
        for ((pid, lista) in porPersonal) {
            val ordenados = lista.sortedBy { it.timestampMillis }
            val ultimo = ordenados.lastOrNull() ?: continue
            // After one run, each person's newest record is a SALIDA_JORNADA at finDia, so a
            // repeat run adds nothing unless a record is later than finDia.
            if (ultimo.tipo == TipoRegistroAsistencia.SALIDA_JORNADA) continue
            // The name comes from the earliest record unless it is blank; then the latest record's
            // name is used.
            val nom = ordenados.firstOrNull()?.personalNombre?.takeIf { it.isNotBlank() } ?: ultimo.personalNombre
            when (ultimo.tipo) {
                TipoRegistroAsistencia.ENTRADA_JORNADA -> {
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.SALIDA_JORNADA, finDia))
                }
                TipoRegistroAsistencia.SALIDA_DESCANSO -> {
                    // The inserted ENTRADA_DESCANSO is stamped 2 ms before the closing
                    // SALIDA_JORNADA so that readers sorting by timestampMillis see the break end
                    // before the shift end.
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.ENTRADA_DESCANSO, finDia - 2L))
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.SALIDA_JORNADA, finDia))
                }
                TipoRegistroAsistencia.ENTRADA_DESCANSO -> {
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.SALIDA_JORNADA, finDia))
                }
                else -> {}
            }
        }
        if (nuevos.isEmpty()) return
        var batch = db.batch()
        var n = 0
        for (registro in nuevos) {
            val ref = getBase().collection("registros_asistencia").document()
            // The id from document() is stored both as the document key and inside the data as
            // firebaseId.
            batch.set(ref, toMapAsistencia(registro.copy(firebaseId = ref.id)))
            n++
            // Los lotes de Firestore tienen un límite de escrituras; se confirma cada 450.
            if (n >= 450) {
                batch.commit().await()
                batch = db.batch()
                n = 0
            }
        }
        // Writes left over after the last 450-write commit go here; with 900 new records both
        // commits happen in the loop and this one is skipped.
        if (n > 0) batch.commit().await()
    }

    private fun cerrarAsistenciasAbiertasDelDiaReg(
        personalId: String,
        personalNombre: String,
        diaLocal: String,
        tipo: TipoRegistroAsistencia,
        momento: Long
    ): RegistroAsistencia = RegistroAsistencia(
        personalId = personalId,
        personalNombre = personalNombre,
        tipo = tipo,
        timestampMillis = momento,
        diaLocal = diaLocal,
        verificadoBiometria = "SISTEMA",
        tokenArmadaVerificado = "",
        notaAdmin = "Cierre automático (fin de día)",
        cierreAutomatico = true
    )

    /**
     * Cierra asistencias abiertas en días anteriores (salida al fin del día).
     * Barre de ayer hacia atrás, hasta [maxDiasAtras] días.
     */
    suspend fun cerrarAsistenciasPendientesDiasAnteriores(maxDiasAtras: Int = 21) {
        if (!getConfigurado()) return
        val zone = ZoneId.systemDefault()
        // Starts at yesterday, so today's open shifts stay open; the default of 21 covers
        // yesterday back to 21 days ago, one query per day. Zero or negative does nothing.
        var d = LocalDate.now(zone).minusDays(1L)
        for (i in 0..<maxDiasAtras) {
            cerrarAsistenciasAbiertasDelDia(d.format(DateTimeFormatter.ISO_LOCAL_DATE))
            d = d.minusDays(1L)
        }
    }

}
