/*
 * Reads and writes the Firestore data of one restaurant, with almost every path under
 * restaurantes/{restauranteId}. Reads come in two shapes. Callback flows attach a snapshot
 * listener, convert each document with the DocumentSnapshot extensions at the bottom, filter and
 * sort in memory, and remove the listener in awaitClose. Suspend functions await a single get or
 * write. Writes turn entities into maps through the toMap helpers, so each converter and its map
 * must agree on field names. When restauranteId is blank, most instance members return an empty
 * flow, an empty or null value, or do nothing, without calling Firestore.
 */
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
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Filter
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.data.entidades.ItemCocina
import com.belnovan.wesero.data.entidades.NotificacionMesero
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.data.entidades.TamanoPlatillo
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia
import com.belnovan.wesero.licencia.PlanLicencia
import kotlinx.coroutines.coroutineScope
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Holds no mutable state of its own. Each reference is rebuilt from db and restauranteId when it
 * is accessed. The Flow properties are created once, at construction, but they are cold, so a
 * listener is only attached while something collects them. One instance serves only the id it was
 * built with.
 */
class FirestoreService(private val restauranteId: String) {
    /**
     * Firebase.firestore is the shared instance of the default app. The companion functions reach
     * the same instance through the same accessor.
     */
    private val db: FirebaseFirestore = Firebase.firestore

    /** Documento del restaurante: /restaurantes/{restauranteId}. */
    private val base: DocumentReference
        get() = db.collection("restaurantes").document(restauranteId)

    /** `true` si hay un id de restaurante configurado. */
    private val configurado: Boolean
        get() = restauranteId.isNotBlank()

    /**
     * Both config documents sit in the restaurant's config subcollection. Each setter writes one
     * field with SetOptions.merge, so fields written by other setters on the same document
     * survive.
     */
    private val cocinaRef: DocumentReference get() = base.collection("config").document("cocina")
    /**
     * Several flows below listen to this same document, each with its own listener, and each picks
     * out a different field.
     */
    private val restauranteRef: DocumentReference get() = base.collection("config").document("restaurante")

    // ── Suscripción SaaS ──

    val suscripcionRestaurante: Flow<SuscripcionSnapshot?> =
        if (!configurado) flowOf(null) else callbackFlow {
            // The subscription document is read from a top-level collection keyed by
            // restauranteId, not from under base. When the listener reports an error, snap is
            // null, so an error emits null exactly as a missing document does.
            val reg = db.collection("suscripciones_restaurante")
                .document(restauranteId)
                .addSnapshotListener { snap, _ ->
                    if (snap == null || !snap.exists()) {
                        // trySend never suspends the Firestore callback; if the channel buffer is
                        // full it returns a failure instead of blocking.
                        trySend(null)
                        return@addSnapshotListener
                    }
                    // The converter returns null for a document without a plan or one that fails
                    // to parse, so an existing but malformed document also emits null.
                    trySend(snap.toSuscripcionSnapshot())
                }
            // awaitClose keeps the producer alive until the collector cancels. Removing the
            // registration there stops Firestore from calling back into a closed channel. Every
            // flow in this class follows the same pattern.
            awaitClose { reg.remove() }
        }

    // ── Meseros ──

    val todosMeseros: Flow<List<Mesero>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // This is the only list sorted by the server (orderBy nombre); the other lists are
            // sorted in Kotlin. Documents lacking nombre are left out of an ordered query, and
            // toMesero would drop them anyway.
            val reg = base.collection("meseros")
                .orderBy("nombre")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toMesero() } ?: emptyList()
                    // On a listener error snap is null, so collectors receive an empty list, which
                    // looks the same as having no meseros.
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    // ── Platillos ──

    val todosPlatillos: Flow<List<Platillo>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Every platillo is emitted, available or not, sorted in memory with the comparator.
            // Documents that toPlatillo rejects (no nombre or precio) are skipped.
            val reg = base.collection("platillos")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toPlatillo() }?.sortedWith(TodosPlatillosPorNombre()) ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    val platillosDisponibles: Flow<List<Platillo>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            val reg = base.collection("platillos")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { it.toPlatillo() }
                        ?.filter { it.disponible }
                        ?.sortedWith(PlatillosDisponiblesPorNombre())
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    // ── Ordenes (solo CERRADA) ──

    val todasOrdenesCerradas: Flow<List<Orden>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // The CERRADA filter runs after download, so every order document is read on each
            // change. An order with no estado is read as ABIERTA by toOrden and is therefore
            // excluded.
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
            // This scope belongs to this collection alone. SupervisorJob keeps one failed child
            // from cancelling its siblings, and Dispatchers.IO runs the awaits off the listener
            // callback. awaitClose cancels the scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            // Holds the load started by the most recent orders snapshot, so the next snapshot can
            // cancel it.
            var job: Job? = null
            val ordenesRef = base.collection("ordenes")
            // Each change anywhere in the ordenes collection triggers a fresh read of the detalles
            // subcollection of every order, not only the order that changed.
            val reg = ordenesRef.addSnapshotListener { snap, err ->
                if (err != null) {
                    // A listener error emits an empty list and starts no new load.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Cancelling the previous load makes an older result stop at its next suspension
                // point, so it cannot overwrite the newer one by arriving late.
                job?.cancel()
                job = scope.launch {
                    // Orders of every estado are included, unlike cargarDetallesOrdenesCerradas.
                    // If snap is null, the id list is empty and an empty list is emitted.
                    val ordenesIds = snap?.documents.orEmpty().map { it.id }
                    val lista = mutableListOf<DetalleOrden>()
                    // chunked bounds the parallel reads. With 50 orders the chunks are 24, 24 and
                    // 2, and each chunk waits for all its reads before the next starts, so at most
                    // 24 gets are in flight.
                    ordenesIds.chunked(DETALLES_FETCH_PARALLEL).forEach { chunk ->
                        val detalles = chunk.map { ordenId ->
                            async {
                                // runCatching turns a failed read of one order into an empty list.
                                // That order's detalles are left out of the result and the load
                                // carries on.
                                runCatching {
                                    base.collection("ordenes").document(ordenId).collection("detalles").get().await()
                                        .documents
                                        .mapNotNull { d -> d.toDetalleOrden(ordenId) }
                                }.getOrDefault(emptyList())
                            }
                        }.awaitAll()
                        // Results are appended chunk by chunk, following the order of the ids
                        // taken from the snapshot.
                        detalles.forEach { lista.addAll(it) }
                    }
                    // There is one emission per snapshot, after every chunk has finished.
                    trySend(lista)
                }
            }
            // Cancels the current load first, then removes the listener so no new job can be
            // launched, then cancels the scope itself.
            awaitClose {
                job?.cancel()
                reg.remove()
                scope.cancel()
            }
        }

    // ── Cocina ──

    val cocinaHabilitada: Flow<Boolean> =
        if (!configurado) flowOf(false) else callbackFlow {
            // A missing document, a missing field and a listener error all emit false.
            val reg = cocinaRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getBoolean("habilitada") ?: false)
            }
            awaitClose { reg.remove() }
        }

    /**
     * An absent code emits an empty string here, while getCodigoAccesoCocina returns null for the
     * same state.
     */
    val codigoAccesoCocina: Flow<String> =
        if (!configurado) flowOf("") else callbackFlow {
            val reg = cocinaRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("codigoAcceso") ?: "")
            }
            awaitClose { reg.remove() }
        }

    // ── Logo del restaurante ──

    val logoUrl: Flow<String?> =
        if (!configurado) flowOf(null) else callbackFlow {
            // Emits null both when the field is absent and when the listener reports an error.
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("logoUrl"))
            }
            awaitClose { reg.remove() }
        }

    // ── QR de pago (URL en el documento del restaurante) ──

    val qrPagoUrl: Flow<String?> =
        if (!configurado) flowOf(null) else callbackFlow {
            // Reads the same restaurant document as logoUrl through a separate listener, so an
            // edit to either field re-emits both flows.
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("qrPagoUrl"))
            }
            awaitClose { reg.remove() }
        }

    // ── Nombre del restaurante ──

    val nombreRestaurante: Flow<String?> =
        if (!configurado) flowOf(null) else callbackFlow {
            // Null means the name has never been set, the document is missing, or the listener
            // failed.
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                trySend(snap?.getString("nombreRestaurante"))
            }
            awaitClose { reg.remove() }
        }

    // ── Categorías adicionales del catálogo ──

    val categoriasAdicionales: Flow<List<String>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Non-string entries and blank strings are dropped before emitting. Duplicates are
            // emitted as stored, though agregarCategoriaAdicional does not add an exact duplicate.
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
            // Surrounding spaces are trimmed and an empty result becomes null. A stored "  "
            // becomes "" and emits null, so collectors only ever see a non-empty CLABE or null.
            val reg = restauranteRef.addSnapshotListener { snap, _ ->
                val clabe = snap?.getString("clabeInterbancaria")?.trim().orEmpty()
                trySend(clabe.ifEmpty { null })
            }
            awaitClose { reg.remove() }
        }

    // ── Menus digitales ──

    val menusDigitales: Flow<List<MenuDigital>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Menus are emitted in the order of the snapshot, without sorting.
            val reg = base.collection("menus_digitales")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents?.mapNotNull { it.toMenuDigital() } ?: emptyList()
                    trySend(lista)
                }
            awaitClose { reg.remove() }
        }

    /**
     * Busca un mesero activo por su código. Devuelve `null` si no existe, está
     * desactivado o no hay restaurante configurado.
     */
    suspend fun buscarMeseroPorCodigo(codigo: String): Mesero? {
        // Returns null before querying when no restaurant is configured.
        if (!configurado) return null
        // The code must match exactly, including case. More than one document may share a code;
        // the first active one in query order is returned, and inactive ones are skipped.
        val snap = base.collection("meseros")
            .whereEqualTo("codigo", codigo)
            .get()
            .await()
        return snap.documents
            .mapNotNull { it.toMesero() }
            .firstOrNull { it.activo }
    }

    /** `true` si ya hay un mesero con ese código (para no repetirlos). */
    suspend fun codigoExiste(codigo: String): Boolean {
        if (!configurado) return false
        // limit(1) is enough because only existence matters. Inactive meseros count too, unlike
        // buscarMeseroPorCodigo.
        val snap = base.collection("meseros")
            .whereEqualTo("codigo", codigo)
            .limit(1)
            .get()
            .await()
        return !snap.isEmpty
    }

    suspend fun agregarMesero(mesero: Mesero): String {
        if (!configurado) return ""
        // document() with no argument generates a new id on the client before writing. The id is
        // not stored in the map; toMesero reads it back from the document key.
        val ref = base.collection("meseros").document()
        ref.set(mesero.toMap()).await()
        return ref.id
    }

    /**
     * mesero.id must be the document key. A missing document is created, because set does not
     * require it to exist.
     */
    suspend fun actualizarMesero(mesero: Mesero) {
        if (!configurado) return
        // set() completo: reemplaza el documento entero con los campos del Mesero.
        base.collection("meseros").document(mesero.id).set(mesero.toMap()).await()
    }

    /** Borra el documento del mesero. */
    suspend fun eliminarMesero(id: String) {
        if (!configurado) return
        // Only the mesero document is removed. Orders and kitchen pedidos that carry this meseroId
        // are not touched.
        base.collection("meseros").document(id).delete().await()
    }

    // ======================================================================================
    //  REGISTROS DE ASISTENCIA
    // ======================================================================================

    /** Escucha los registros cuyo [RegistroAsistencia.diaLocal] coincide, ordenados. */
    fun registrosAsistenciaDelDia(diaLocal: String): Flow<List<RegistroAsistencia>> {
        // The filter is an exact string match, so callers must pass diaLocal in the ISO_LOCAL_DATE
        // form that the closing logic also uses.
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            val reg: ListenerRegistration = base.collection("registros_asistencia")
                .whereEqualTo("diaLocal", diaLocal)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents?.mapNotNull { it.toRegistroAsistencia() }?.sortedWith(RegistrosAsistenciaDelDiaPorMarca())
                        ?: emptyList())
                }
            awaitClose { reg.remove() }
        }
    }

    /** Escucha los registros de UN colaborador en un día local, ordenados. */
    fun registrosAsistenciaDePersonalEnDia(personalId: String, diaLocal: String): Flow<List<RegistroAsistencia>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            // Both filters are equalities on the server; sorting by the comparator happens in
            // memory on each snapshot.
            val reg: ListenerRegistration = base.collection("registros_asistencia")
                .whereEqualTo("diaLocal", diaLocal)
                .whereEqualTo("personalId", personalId)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents?.mapNotNull { it.toRegistroAsistencia() }?.sortedWith(RegistrosAsistenciaPersonalEnDiaPorMarca())
                        ?: emptyList())
                }
            awaitClose { reg.remove() }
        }
    }

    /** Registra una asistencia. El documento lleva su `id` (= id del doc) adentro. */
    suspend fun agregarRegistroAsistencia(registro: RegistroAsistencia): String {
        // Returns an empty string, rather than an id, when no restaurant is configured.
        if (!configurado) return ""
        val ref = base.collection("registros_asistencia").document()
        // toMapAsistencia does not write an id field; readers take the id from the document key.
        ref.set(registro.copy(id = ref.id).toMapAsistencia()).await()
        return ref.id
    }

    /**
     * A one-shot read that returns the same set as the registrosAsistenciaDePersonalEnDia flow,
     * sorted with its own comparator.
     */
    suspend fun registrosAsistenciaDePersonalEnDiaSync(personalId: String, diaLocal: String): List<RegistroAsistencia> {
        if (!configurado) return emptyList()
        val snap = base.collection("registros_asistencia")
            .whereEqualTo("diaLocal", diaLocal)
            .whereEqualTo("personalId", personalId)
            .get().await()
        return snap.documents.mapNotNull { it.toRegistroAsistencia() }
            .sortedWith(RegistrosAsistenciaPersonalEnDiaSyncPorMarca())
    }

    /**
     * This read is what cerrarAsistenciasAbiertasDelDia relies on; failures propagate to the
     * caller.
     */
    suspend fun registrosAsistenciaDelDiaSync(diaLocal: String): List<RegistroAsistencia> {
        if (!configurado) return emptyList()
        val snap = base.collection("registros_asistencia")
            .whereEqualTo("diaLocal", diaLocal)
            .get().await()
        return snap.documents.mapNotNull { it.toRegistroAsistencia() }
            .sortedWith(RegistrosAsistenciaDelDiaSyncPorMarca())
    }

    /**
     * Closes each person's day whose latest mark leaves them inside the shift. It writes
     * system-generated marks stamped at the local end of that day. The whole day is read once and
     * grouped by personalId, and each group is decided only from its latest mark. Running it twice
     * adds nothing new, because after the first run every open group ends with SALIDA_JORNADA and
     * is skipped.
     */
    suspend fun cerrarAsistenciasAbiertasDelDia(diaLocal: String) {
        if (!configurado) return
        // Registros that toRegistroAsistencia rejects (no tipo, personalId or diaLocal) are
        // invisible here and are never closed.
        val registros = registrosAsistenciaDelDiaSync(diaLocal)
        val porPersonal = registros.groupBy { it.personalId }
        // Computed once for every person. It depends on the system time zone, as does the day
        // sweep below.
        val finDia = finDelDiaMillisLocal(diaLocal)
        val nuevos = mutableListOf<RegistroAsistencia>()
        for ((pid, lista) in porPersonal) {
            // Sorting again uses the comparator for this method, independent of the order returned
            // by the day query.
            val ordenados = lista.sortedWith(CerrarAsistenciasAbiertasPorMarca())
            // groupBy never produces an empty group, so this only guards the null case.
            val ultimo = ordenados.lastOrNull() ?: continue
            // A shift that already ended needs no extra marks.
            if (ultimo.tipo == TipoRegistroAsistencia.SALIDA_JORNADA) continue
            // Uses the earliest mark's name when it is not blank, otherwise the latest mark's
            // name, which may itself be blank.
            val nom = ordenados.firstOrNull()?.personalNombre?.takeIf { it.isNotBlank() } ?: ultimo.personalNombre
            when (ultimo.tipo) {
                // Example: a person with only an entry mark gets one SALIDA_JORNADA at
                // 23:59:59.999 of that day.
                TipoRegistroAsistencia.ENTRADA_JORNADA -> {
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.SALIDA_JORNADA, finDia))
                }
                // The latest mark is SALIDA_DESCANSO, meaning the person left for a break and
                // never came back, so the break and the shift are both closed.
                TipoRegistroAsistencia.SALIDA_DESCANSO -> {
                    // The inserted ENTRADA_DESCANSO is stamped 2 ms before the closing
                    // SALIDA_JORNADA so that readers sorting by marcaEnMillis see the break end
                    // before the shift end.
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.ENTRADA_DESCANSO, finDia - 2L))
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.SALIDA_JORNADA, finDia))
                }
                // Back from the break but never checked out, so only the shift needs closing.
                TipoRegistroAsistencia.ENTRADA_DESCANSO -> {
                    nuevos.add(cerrarAsistenciasAbiertasDelDiaReg(pid, nom, diaLocal, TipoRegistroAsistencia.SALIDA_JORNADA, finDia))
                }
                else -> {}
            }
        }
        // No batch is created when every shift is already closed.
        if (nuevos.isEmpty()) return
        // A Firestore write batch can be committed only once, which is why a fresh batch is
        // created after each commit.
        var batch = db.batch()
        var n = 0
        for (registro in nuevos) {
            // A new document per record, with an id generated on the client.
            val ref = base.collection("registros_asistencia").document()
            // The id from document() is the document key, which toRegistroAsistencia reads as id.
            batch.set(ref, registro.copy(id = ref.id).toMapAsistencia())
            n++
            // Los lotes de Firestore tienen un límite de escrituras; se confirma cada 450.
            if (n >= 450) {
                batch.commit().await()
                batch = db.batch()
                n = 0
            }
        }
        // Commits the remainder. For example, with 1000 new records the loop commits 450 and 450,
        // and this line commits the last 100. Each commit is independent, so an earlier batch
        // stays written if a later one fails.
        if (n > 0) batch.commit().await()
    }

    /**
     * Builds an automatic mark. The role is SISTEMA, esCierreAutomatico is true, and the id and
     * the registeredBy fields keep their defaults, so readers can tell these marks apart from
     * manual ones.
     */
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
        marcaEnMillis = momento,
        diaLocal = diaLocal,
        registradoPorRol = "SISTEMA",
        esCierreAutomatico = true
    )

    /**
     * Cierra asistencias abiertas en días anteriores (salida al fin del día).
     * Barre de ayer hacia atrás, hasta [maxDiasAtras] días.
     */
    suspend fun cerrarAsistenciasPendientesDiasAnteriores(maxDiasAtras: Int = 21) {
        // Days are handled one after another, each with its own read and possibly its own batches.
        // With the default of 21, that means at least 21 reads.
        if (!configurado) return
        val zone = ZoneId.systemDefault()
        // Starts at yesterday in the same system zone that finDelDiaMillisLocal uses, so the days
        // line up. Today is never closed here.
        var d = LocalDate.now(zone).minusDays(1L)
        // Covers yesterday through maxDiasAtras days back. With a value of 0 or less the loop does
        // not run.
        for (i in 0..<maxDiasAtras) {
            // ISO_LOCAL_DATE gives the yyyy-MM-dd form that registros store in diaLocal.
            cerrarAsistenciasAbiertasDelDia(d.format(DateTimeFormatter.ISO_LOCAL_DATE))
            d = d.minusDays(1L)
        }
    }

    // ── Platillos (Catálogo) ──────────────────────────────────────────────────────

    suspend fun agregarPlatillo(platillo: Platillo): String {
        // Any id already on the platillo is ignored; a new document id is generated and returned.
        if (!configurado) return ""
        val docRef = base.collection("platillos").document()
        docRef.set(platillo.toMap()).await()
        return docRef.id
    }

    /**
     * set without merge replaces the whole document with the fields from toMap.
     * renombrarCategoriaEnRestaurante also relies on this.
     */
    suspend fun actualizarPlatillo(platillo: Platillo) {
        if (!configurado) return
        base.collection("platillos").document(platillo.id)
            .set(platillo.toMap()).await()
    }

    suspend fun cambiarDisponibilidadPlatillo(id: String, disponible: Boolean) {
        if (!configurado) return
        // Changes a single field. update fails if the document does not exist, and that failure
        // propagates from await.
        base.collection("platillos").document(id).update("disponible", disponible).await()
    }

    suspend fun eliminarPlatillo(id: String) {
        if (!configurado) return
        // Deletes the dish document only. Detalles of orders that name this dish keep their own
        // copy of its name and price.
        base.collection("platillos").document(id).delete().await()
    }

    // ── Comandas (Órdenes abiertas) ───────────────────────────────────────────────

    /**
     * Flow en tiempo real de las comandas ABIERTAS del mesero indicado,
     * ordenadas en Kotlin de la más antigua a la más reciente.
     */
    fun ordenesAbiertasPorMesero(meseroId: String): Flow<List<Orden>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Only meseroId is filtered on the server; the ABIERTA filter and the sort by opening
            // date run in memory on each snapshot.
            val registration = base.collection("ordenes")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { doc -> doc.toOrden() }
                        ?.filter { it.estado == "ABIERTA" }
                        ?.sortedWith(OrdenesAbiertasPorFechaApertura())
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { registration.remove() }
        }

    /**
     * Flow reactivo de las comandas CERRADAS del mesero, en tiempo real.
     * Orden Kotlin: la más reciente primero.
     */
    fun ordenesCerradasPorMesero(meseroId: String): Flow<List<Orden>> =
        if (!configurado) flowOf(emptyList()) else callbackFlow {
            // Uses the same query as the open-orders flow, keeping CERRADA instead. Both flows
            // download every order of the mesero.
            val registration = base.collection("ordenes")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { doc -> doc.toOrden() }
                        ?.filter { it.estado == "CERRADA" }
                        ?.sortedWith(OrdenesCerradasPorFechaCierreDesc())
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { registration.remove() }
        }

    /** Abre una comanda nueva y devuelve su ID generado por Firestore. */
    suspend fun abrirOrden(orden: Orden): String {
        // The new id is returned; an empty string means no restaurant is configured.
        if (!configurado) return ""
        val docRef = base.collection("ordenes").document()
        docRef.set(orden.toMap()).await()
        return docRef.id
    }

    /**
     * The total is recomputed from the detalles at close time, and any stored total is ignored.
     * Example: lines of 2 × 45.5 and 1 × 30.0 give 121.0. A line missing cantidad or
     * precioUnitario adds 0.
     */
    suspend fun cerrarOrden(ordenId: String, metodoPago: String) {
        if (!configurado) return
        val ordenRef = base.collection("ordenes").document(ordenId)
        val detallesSnap = ordenRef.collection("detalles").get().await()
        var total = 0.0
        detallesSnap.documents.forEach { doc ->
            val cantidad = (doc.getLong("cantidad") ?: 0L).toInt()
            val precio = doc.getDouble("precioUnitario") ?: 0.0
            total += cantidad * precio
        }
        // Sincronizar restauranteId en la subcolección de detalles
        val batch = db.batch()
        for (doc in detallesSnap.documents) {
            // Only detalles whose restauranteId differs get a write, so lines that are already
            // tagged add nothing to the batch.
            if (doc.getString("restauranteId") != restauranteId) {
                batch.update(doc.reference, mapOf("restauranteId" to restauranteId))
            }
        }
        // fechaCierre comes from the device clock.
        batch.update(ordenRef, mapOf(
            "estado" to "CERRADA",
            "fechaCierre" to System.currentTimeMillis(),
            "total" to total,
            "metodoPago" to metodoPago
        ))
        batch.commit().await()
    }

    /** Reasigna una orden abierta a otro mesero y actualiza los pedidos pendientes en cocina. */
    suspend fun reasignarOrdenAMesero(
        ordenId: String,
        meseroOrigenId: String,
        nuevoMeseroId: String,
        nuevoMeseroNombre: String
    ): Boolean {
        // Returns false without any write when not configured, when any id is blank, or when
        // source and target mesero are the same.
        if (!configurado || ordenId.isBlank() || meseroOrigenId.isBlank() || nuevoMeseroId.isBlank()) return false
        if (meseroOrigenId == nuevoMeseroId) return false
        val ordenRef = base.collection("ordenes").document(ordenId)
        // Re-reads the order, so a caller with an outdated view cannot move an order that is
        // missing, closed or already held by another mesero.
        val orden = ordenRef.get().await().toOrden() ?: return false
        if (orden.estado != "ABIERTA" || orden.meseroId != meseroOrigenId) return false
        // This write commits on its own, before the kitchen query runs, so the order already
        // points at the new mesero even if a later step throws.
        ordenRef.update("meseroId", nuevoMeseroId).await()
        // The query returns pedidos in every estado. Only PENDIENTE ones move to the new mesero;
        // PREPARANDO and LISTO pedidos keep the previous one.
        val pedidos = base.collection("pedidos_cocina").whereEqualTo("ordenId", ordenId).get().await()
        var batch = db.batch()
        var batchCount = 0
        for (doc in pedidos.documents) {
            val estado = doc.getString("estado") ?: ""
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
        // Returns true once the order has moved, even when no kitchen pedido needed changing.
        return true
    }

    /**
     * A read error returns false, the same as a disabled kitchen.
     */
    suspend fun isCocinaHabilitada(): Boolean {
        if (!configurado) return false
        return try {
            cocinaRef.get().await().getBoolean("habilitada") ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun setCocinaHabilitada(habilitada: Boolean) {
        if (!configurado) return
        // The merge keeps codigoAcceso in the same document.
        cocinaRef.set(mapOf("habilitada" to habilitada), SetOptions.merge()).await()
    }

    /**
     * Obtiene una sola vez los detalles de las órdenes cerradas, consultándolas en lotes de 24 órdenes.
     */
    suspend fun cargarDetallesOrdenesCerradas(snapshot: QuerySnapshot?): List<DetalleOrden> {
        // Each document of the given snapshot is treated as an order. There is no configurado
        // check here; detallesPorOrdenSync returns empty lists when not configured.
        val documents = snapshot?.documents ?: return emptyList()
        val ordenesCerradas = documents
            .mapNotNull { it.toOrden() }
            .filter { it.estado == "CERRADA" }
        val ordenIds = ordenesCerradas.map { it.id }
        if (ordenIds.isEmpty()) return emptyList()
        return ordenIds.chunked(DETALLES_FETCH_PARALLEL).flatMap { lote ->
            coroutineScope {
                lote.map { id -> async { detallesPorOrdenSync(id) } }.awaitAll().flatten()
            }
        }
    }

    /**
     * Live detalles of one order. Each detalle receives the ordenId passed in, not a value read
     * from the document.
     */
    fun detallesPorOrden(ordenId: String): Flow<List<DetalleOrden>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            val registration = base.collection("ordenes")
                .document(ordenId)
                .collection("detalles")
                .addSnapshotListener { snapshot, _ ->
                    val detalles = snapshot?.documents?.mapNotNull { it.toDetalleOrden(ordenId) } ?: emptyList()
                    trySend(detalles)
                }
            awaitClose { registration.remove() }
        }
    }

    /**
     * Read failures propagate to the caller.
     */
    suspend fun detallesPorOrdenSync(ordenId: String): List<DetalleOrden> {
        if (!configurado) return emptyList()
        val snapshot = base.collection("ordenes").document(ordenId)
            .collection("detalles").get().await()
        return snapshot.documents.mapNotNull { it.toDetalleOrden(ordenId) }
    }

    suspend fun agregarDetalle(detalle: DetalleOrden): String {
        if (!configurado) return ""
        val docRef = base.collection("ordenes").document(detalle.ordenId)
            .collection("detalles").document()
        // restauranteId is always overwritten with this service's id, whatever the detalle
        // carried; cerrarOrden compares against this field.
        docRef.set(detalle.copy(restauranteId = restauranteId).toMap()).await()
        return docRef.id
    }

    /**
     * Replaces the whole detalle document and stamps restauranteId the same way agregarDetalle
     * does.
     */
    suspend fun actualizarDetalle(detalle: DetalleOrden) {
        if (!configurado) return
        base.collection("ordenes").document(detalle.ordenId)
            .collection("detalles").document(detalle.id)
            .set(detalle.copy(restauranteId = restauranteId).toMap()).await()
    }

    suspend fun eliminarDetalle(detalle: DetalleOrden) {
        if (!configurado) return
        // Only ordenId and id are used to locate the document.
        base.collection("ordenes").document(detalle.ordenId)
            .collection("detalles").document(detalle.id).delete().await()
    }

    // ── Cocina: código de acceso ──────────────────────────────────────────

    suspend fun getCodigoAccesoCocina(): String? {
        // Returns null for a missing field or a failed read.
        if (!configurado) return null
        return try {
            cocinaRef.get().await().getString("codigoAcceso")
        } catch (e: Exception) { null }
    }

    suspend fun guardarCodigoAccesoCocina(codigo: String) {
        if (!configurado) return
        // The merge keeps habilitada in the same document.
        cocinaRef.set(mapOf("codigoAcceso" to codigo), SetOptions.merge()).await()
    }

    // ── Cocina: pedidos tipo cola ─────────────────────────────────────────

    val pedidosCocinaActivos: Flow<List<PedidoCocina>> = callbackFlow {
        // This flow checks configurado inside the producer: it emits one empty list and closes.
        // Closing the channel before returning lets the block end without awaitClose; callbackFlow
        // throws if the producer returns with the channel still open.
        if (!configurado) { trySend(emptyList()); close(); return@callbackFlow }
        // Filter.or matches either estado in one server query, so LISTO pedidos drop out of the
        // list as soon as they change.
        val listener = base.collection("pedidos_cocina")
            .where(Filter.or(
                Filter.equalTo("estado", "PENDIENTE"),
                Filter.equalTo("estado", "PREPARANDO")
            ))
            .addSnapshotListener { snap, _ ->
                // Ordenar en memoria
                val lista = snap?.documents
                    ?.mapNotNull { it.toPedidoCocina() }
                    ?.sortedWith(PedidosCocinaActivosPorTimestamp()) ?: emptyList()
                trySend(lista)
            }
        awaitClose { listener.remove() }
    }

    /**
     * Any id on the pedido is ignored; the document gets a generated key, which toPedidoCocina
     * reads back as id.
     */
    suspend fun crearPedidoCocina(pedido: PedidoCocina) {
        if (!configurado) return
        base.collection("pedidos_cocina").document().set(pedido.toMap()).await()
    }

    suspend fun marcarPedidoListo(pedidoId: String, meseroId: String, mesa: String) {
        if (!configurado) return
        // Fails if the pedido document does not exist, and then no notification is written.
        base.collection("pedidos_cocina").document(pedidoId).update("estado", "LISTO").await()
        // The two writes are not batched: the pedido is already LISTO when this write starts. The
        // notification has no id field and carries a device-clock timestamp.
        base.collection("notificaciones_mesero").document().set(
            mapOf("meseroId" to meseroId, "mesa" to mesa, "leida" to false,
                  "timestamp" to System.currentTimeMillis())
        ).await()
    }

    // ── Encuestas de satisfacción ─────────────────────────────────────────

    // Se filtra SOLO por meseroId (whereEqualTo) y se ordena en memoria.
    fun encuestasPorMesero(meseroId: String): Flow<List<EncuestaSatisfaccion>> {
        // A blank meseroId returns an empty flow without querying.
        if (!configurado || meseroId.isBlank()) return flowOf(emptyList())
        return callbackFlow {
            val listener = base.collection("encuestas_satisfaccion")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents
                        ?.mapNotNull { it.toEncuestaSatisfaccion() }
                        ?.sortedWith(EncuestasPorMeseroPorFechaDesc()) ?: emptyList())
                }
            awaitClose { listener.remove() }
        }
    }

    fun todasEncuestasSatisfaccion(): Flow<List<EncuestaSatisfaccion>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            // Listens to the whole survey collection; every change re-reads and re-sorts all
            // surveys.
            val listener = base.collection("encuestas_satisfaccion")
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents
                        ?.mapNotNull { it.toEncuestaSatisfaccion() }
                        ?.sortedWith(TodasEncuestasPorTimestampDesc()) ?: emptyList())
                }
            awaitClose { listener.remove() }
        }
    }

    // ── Asistencias por rango de fechas ──

    fun registrosAsistenciaEnRangoMillis(inicioMs: Long, finMs: Long): Flow<List<RegistroAsistencia>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            // Both bounds are inclusive. If finMs is the value of finDelDiaMillisLocal for a day,
            // that day's automatic closing marks, stamped at exactly that millisecond, are
            // included.
            val listener = base.collection("registros_asistencia")
                .whereGreaterThanOrEqualTo("marcaEnMillis", inicioMs)
                .whereLessThanOrEqualTo("marcaEnMillis", finMs)
                .addSnapshotListener { snap, _ ->
                    trySend(snap?.documents
                        ?.mapNotNull { it.toRegistroAsistencia() }
                        ?.sortedWith(RegistrosAsistenciaEnRangoPorMarca()) ?: emptyList())
                }
            awaitClose { listener.remove() }
        }
    }

    // Flujo con todos los registros de asistencia del historial
    fun todosRegistrosAsistencia(): Flow<List<RegistroAsistencia>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            // Listens to every attendance document the restaurant has, with no filter.
            val registration = base.collection("registros_asistencia")
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { it.toRegistroAsistencia() }
                        ?.sortedWith(TodosRegistrosAsistenciaPorMarca())
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { registration.remove() }
        }
    }

    // Guarda una encuesta de satisfacción.
    suspend fun guardarEncuestaSatisfaccion(encuesta: EncuestaSatisfaccion): String {
        if (!configurado) return ""
        val ref = base.collection("encuestas_satisfaccion").document()
        // restauranteId is stamped from this service. toMapEncuesta stores no id field; readers
        // take it from the document key.
        ref.set(encuesta.copy(id = ref.id, restauranteId = restauranteId).toMapEncuesta()).await()
        return ref.id
    }

    // ─── Notificaciones a meseros ────────────

    /** Escucha las notificaciones NO leídas de un mesero (ordenadas). */
    fun notificacionesMesero(meseroId: String): Flow<List<NotificacionMesero>> {
        if (!configurado) return flowOf(emptyList())
        return callbackFlow {
            // Read notifications are still downloaded and are dropped in memory, so they disappear
            // from the list as soon as leida becomes true.
            val registration = base.collection("notificaciones_mesero")
                .whereEqualTo("meseroId", meseroId)
                .addSnapshotListener { snap, _ ->
                    val lista = snap?.documents
                        ?.mapNotNull { it.toNotificacion() }
                        ?.filter { !it.leida }
                        ?.sortedWith(NotificacionesMeseroPorTimestamp())
                        ?: emptyList()
                    trySend(lista)
                }
            awaitClose { registration.remove() }
        }
    }

    /** Marca una notificación como leída. */
    suspend fun marcarNotificacionLeida(id: String) {
        if (!configurado) return
        // update fails if the notification document does not exist.
        base.collection("notificaciones_mesero").document(id).update("leida", true).await()
    }

    // ─── Configuración del restaurante ─────────────────

    suspend fun setLogoUrl(url: String) {
        if (!configurado) return
        // The merge leaves the other restaurant fields in place.
        restauranteRef.set(mapOf("logoUrl" to url), SetOptions.merge()).await()
    }

    suspend fun setQrPagoUrl(url: String) {
        if (!configurado) return
        // The merge leaves the other restaurant fields in place.
        restauranteRef.set(mapOf("qrPagoUrl" to url), SetOptions.merge()).await()
    }

    // ─── Nombre del restaurante ──────────────

    suspend fun setNombreRestaurante(nombre: String) {
        if (!configurado) return
        // The merge leaves the other restaurant fields in place.
        restauranteRef.set(mapOf("nombreRestaurante" to nombre), SetOptions.merge()).await()
    }

    // ─── Categorías adicionales del menú ──
    //
    // Se guardan en una lista de texto dentro del documento del restaurante.

    /** Agrega una categoría al historial si no existe todavía. */
    suspend fun agregarCategoriaAdicional(nombre: String) {
        if (!configurado) return
        // The name is trimmed before checking and saving, so " Postres " is stored as "Postres".
        val limpia = nombre.trim()
        if (limpia.isBlank()) return
        val snap = restauranteRef.get().await()
        // Existing non-string or blank entries are dropped, so a rewrite also removes them from
        // the stored list.
        val actuales = (snap.get("categoriasAdicionales") as? List<*>).orEmpty()
            .mapNotNull { it as? String }
            .filter { it.isNotBlank() }
            .toMutableList()
        // The membership check is case-sensitive: "postres" is added even when "Postres" already
        // exists. Nothing is written when the name is already present.
        if (limpia !in actuales) {
            actuales.add(limpia)
            restauranteRef.set(mapOf("categoriasAdicionales" to actuales), SetOptions.merge()).await()
        }
    }

    /** Quita una categoría de las categorías adicionales del restaurante (`categoriasAdicionales`). */
    suspend fun eliminarCategoriaAdicional(nombre: String) {
        if (!configurado) return
        // Matching is on the trimmed name and is case-sensitive.
        val n = nombre.trim()
        if (n.isBlank()) return
        val snap = restauranteRef.get().await()
        val actual = (snap.get("categoriasAdicionales") as? List<*>)
            ?.filterIsInstance<String>()
            ?.filter { it.isNotBlank() }
            ?.toMutableList()
            ?: mutableListOf()
        // remove deletes only the first exact match. When the name is absent, nothing is written.
        if (!actual.remove(n)) return
        restauranteRef
            .set(mapOf("categoriasAdicionales" to actual), SetOptions.merge())
            .await()
    }

    /**
     * Renombra una categoría del catálogo personalizado y actualiza todos los platillos y menús que la usaban.
     * Solo aplica a categorías de `categoriasAdicionales`; si no está ahí lanza IllegalArgumentException.
     */
    suspend fun renombrarCategoriaEnRestaurante(antiguo: String, nuevo: String) {
        // Steps run in order: the category list first, then each matching platillo, then each
        // menu, each as a separate write. If a later write throws, the earlier ones stay saved.
        if (!configurado) return
        val viejo = antiguo.trim()
        val nuevoNom = nuevo.trim()
        // Blank or unchanged names return quietly without throwing.
        if (viejo.isBlank() || nuevoNom.isBlank() || viejo == nuevoNom) return

        val snap = restauranteRef.get().await()
        val actual = (snap.get("categoriasAdicionales") as? List<*>)
            ?.filterIsInstance<String>()
            ?.filter { it.isNotBlank() }
            ?.toMutableList()
            ?: mutableListOf()
        val idx = actual.indexOf(viejo)
        // require throws IllegalArgumentException carrying this message when the old name is not
        // in the list.
        require(idx >= 0) { "Esa categoría no está en tu catálogo personalizado." }
        // The duplicate check ignores case but skips the entry being renamed. Renaming "Postres"
        // to "postres" therefore passes, while renaming it to "bebidas" fails when "Bebidas"
        // exists.
        if (actual.any { it != viejo && it.equals(nuevoNom, true) }) {
            throw IllegalArgumentException("Ya existe una categoría con ese nombre.")
        }

        // The new name takes the old one's position, so the list order is kept.
        actual[idx] = nuevoNom
        restauranteRef
            .set(mapOf("categoriasAdicionales" to actual), SetOptions.merge())
            .await()

        // Only dishes whose categoria equals the old name exactly are found. Each is rewritten in
        // full through actualizarPlatillo.
        val platillos = base.collection("platillos")
            .whereEqualTo("categoria", viejo)
            .get()
            .await()
        platillos.documents.mapNotNull { it.toPlatillo() }.forEach { p ->
            actualizarPlatillo(p.copy(categoria = nuevoNom))
        }

        // All menus are read because categorias is an array. Only menus whose list contains the
        // old name are rewritten, with each occurrence replaced in place.
        val menus = base.collection("menus_digitales").get().await()
        menus.documents.mapNotNull { it.toMenuDigital() }.forEach { m ->
            if (m.categorias.contains(viejo)) {
                val nuevas = m.categorias.map { c -> if (c == viejo) nuevoNom else c }
                guardarMenuDigital(m.copy(categorias = nuevas))
            }
        }
    }

    suspend fun setClabeInterbancaria(clabe: String) {
        if (!configurado) return
        // No format is checked. A blank input is stored as an empty string, which the
        // clabeInterbancaria flow emits as null.
        val s = clabe.trim()
        restauranteRef
            .set(mapOf("clabeInterbancaria" to s), SetOptions.merge())
            .await()
    }

    // ── Menú digital ───────────────────────────────────────────────────────────

    suspend fun guardarMenuDigital(menu: MenuDigital): String {
        if (!configurado) return ""
        // An empty id creates a new document and returns its generated id. Otherwise set replaces,
        // or creates, the document at that id.
        return if (menu.id.isEmpty()) {
            val ref = base.collection("menus_digitales").document()
            ref.set(menu.toMap()).await(); ref.id
        } else {
            base.collection("menus_digitales").document(menu.id).set(menu.toMap()).await(); menu.id
        }
    }

    suspend fun eliminarMenuDigital(id: String) {
        if (!configurado) return
        base.collection("menus_digitales").document(id).delete().await()
    }

    // ── Código del restaurante ─────────────────────────────────────────────────

    suspend fun getCodigoRestaurante(): String? {
        if (!configurado) return null
        // Returns null on a read error as well as when the field is absent.
        return try { restauranteRef.get().await().getString("codigoRestaurante") } catch (_: Exception) { null }
    }

    suspend fun setCodigoRestaurante(codigo: String) {
        if (!configurado) return
        restauranteRef.set(mapOf("codigoRestaurante" to codigo), SetOptions.merge()).await()
    }

    /**
     * DETALLES_FETCH_PARALLEL bounds both detail loaders. The functions here do not depend on an
     * instance or on restauranteId, so they work before any restaurant is chosen.
     */
    companion object {
        /** Máximo de lecturas de detalles de orden en paralelo. */
        private const val DETALLES_FETCH_PARALLEL = 24

        const val RESTAURANTES_COLLECTION = "restaurantes"
        const val CATEGORIAS_COLLECTION = "categorias"
        const val PLATILLOS_COLLECTION = "platillos"
        const val SETTINGS_DOCUMENT = "principal"
        const val ROLES_COLLECTION = "roles"
        const val MENUS_DIGITALES_COLLECTION = "menus_digitales"
        const val FOLIOS_COLLECTION = "folios"
        /** Ofertas flash: documentos en Firestore bajo `restaurantes/{restauranteId}/ofertasFlash`. */
        const val OFERTAS_FLASH_COLLECTION = "ofertasFlash"

        /** Reseñas de platillos. */
        const val CALIFICACIONES_PLATILLOS_COLLECTION = "calificaciones_platillos"

        /** Reseñas del servicio. */
        const val CALIFICACIONES_SERVICIOS_COLLECTION = "calificaciones_servicios"

        /** Reclamos sobre pedidos. */
        const val RECLAMOS_PEDIDO_COLLECTION = "reclamos_pedido"

        // ── Colección global de códigos de restaurante ─────────────────────────

        /** Busca un restaurante por su código. */
        suspend fun buscarRestaurantePorCodigo(codigo: String): ResultadoBusqueda {
            // The code is upper-cased and trimmed to form the document key, so "abc123 " and
            // "ABC123" read the same document in the global codigos_restaurante collection.
            return try {
                val doc = Firebase.firestore
                    .collection("codigos_restaurante")
                    .document(codigo.uppercase().trim())
                    .get().await()
                // A missing document, or one without restauranteId, returns NoEncontrado. A
                // missing nombre becomes an empty string.
                if (!doc.exists()) return ResultadoBusqueda.NoEncontrado
                val id = doc.getString("restauranteId") ?: return ResultadoBusqueda.NoEncontrado
                ResultadoBusqueda.Encontrado(id, doc.getString("nombre") ?: "")
            } catch (e: Exception) {
                // The error kind is guessed from the message text. Any message containing
                // "permission", in any case, gets the permissions text; every other exception gets
                // the no-connection text.
                val m = e.message ?: ""
                ResultadoBusqueda.ErrorRed(
                    if (m.contains("PERMISSION_DENIED") || m.lowercase().contains("permission"))
                        "Permisos insuficientes. Las reglas de Firestore no permiten leer esta colección."
                    else
                        "Sin conexión a internet. Verifica la red del dispositivo."
                )
            }
        }

        /** Devuelve true si el código ya existe en la colección global. */
        suspend fun codigoExisteGlobal(codigo: String): Boolean {
            // A failed read returns false, the same answer as a free code.
            return try {
                val doc = Firebase.firestore
                    .collection("codigos_restaurante")
                    .document(codigo.uppercase().trim())
                    .get().await()
                doc.exists()
            } catch (e: Exception) { false }
        }

        /** Registra un código en la colección global. */
        suspend fun registrarCodigoRestaurante(codigo: String, restauranteId: String, nombre: String) {
            // Uses the same normalization as the lookups, so the keys match. set without merge
            // replaces any entry already stored under that code, and errors propagate.
            Firebase.firestore
                .collection("codigos_restaurante")
                .document(codigo.uppercase().trim())
                .set(mapOf(
                    "restauranteId" to restauranteId,
                    "nombre"        to nombre,
                    "creadoEn"      to System.currentTimeMillis()
                ))
                .await()
        }

        /** Genera un código aleatorio de 6 caracteres alfanuméricos. */
        fun generarCodigoRestaurante(): String {
            // The alphabet has 32 symbols.
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"   // sin I, O, 0, 1
            // Six independent draws give 32^6 = 1,073,741,824 possible codes. Nothing here checks
            // uniqueness.
            return (1..6).map { chars.random() }.joinToString("")
        }
    }
}

// ── Personal ──────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toMesero(): Mesero? { return try {
    // nombre and codigo are required; without them the function returns null, and mapNotNull drops
    // the mesero. A missing activo counts as active. A missing fechaCreacion becomes the current
    // time, so it changes on every read. Any exception also yields null.
    Mesero(
        id                  = id,
        nombre              = getString("nombre") ?: return null,
        codigo              = getString("codigo") ?: return null,
        activo              = getBoolean("activo") ?: true,
        fechaCreacion       = getLong("fechaCreacion") ?: System.currentTimeMillis(),
        rol                 = RolPersonal.fromStored(getString("rol")),
        contrasenaSupervisor = getString("contrasenaSupervisor") ?: ""
    )
} catch (e: Exception) { null } }

/**
 * The map has no id, since the id is the document key. rol is stored by its enum name.
 */
private fun Mesero.toMap() = mapOf(
    "nombre"               to nombre,
    "codigo"               to codigo,
    "activo"               to activo,
    "fechaCreacion"        to fechaCreacion,
    "rol"                  to rol.name,
    "contrasenaSupervisor" to contrasenaSupervisor
)

// ── Asistencia ────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toRegistroAsistencia(): RegistroAsistencia? { return try {
    // An unknown or missing tipo rejects the whole record.
    val tipo = TipoRegistroAsistencia.fromStored(getString("tipo")) ?: return null
    // personalId and diaLocal are required. A missing marcaEnMillis becomes the read time, which
    // moves the mark on every read.
    RegistroAsistencia(
        id                   = id,
        personalId           = getString("personalId") ?: return null,
        personalNombre       = getString("personalNombre") ?: "",
        tipo                 = tipo,
        marcaEnMillis        = getLong("marcaEnMillis") ?: System.currentTimeMillis(),
        diaLocal             = getString("diaLocal") ?: return null,
        registradoPorRol     = getString("registradoPorRol") ?: "",
        registradoPorId      = getString("registradoPorId") ?: "",
        registradoPorNombre  = getString("registradoPorNombre") ?: "",
        esCierreAutomatico   = getBoolean("esCierreAutomatico") ?: false
    )
} catch (_: Exception) { null } }

/**
 * Written without an id; tipo is stored by its enum name, which toRegistroAsistencia expects.
 */
fun RegistroAsistencia.toMapAsistencia() = mapOf(
    "personalId"          to personalId,
    "personalNombre"      to personalNombre,
    "tipo"                to tipo.name,
    "marcaEnMillis"       to marcaEnMillis,
    "diaLocal"            to diaLocal,
    "registradoPorRol"    to registradoPorRol,
    "registradoPorId"     to registradoPorId,
    "registradoPorNombre" to registradoPorNombre,
    "esCierreAutomatico"  to esCierreAutomatico
)

/** Fin de jornada local = 23:59:59.999 del día dado, en la zona del sistema. */
fun finDelDiaMillisLocal(diaLocal: String): Long {
    // Uses the same system zone as the day sweep.
    val zona = ZoneId.systemDefault()
    // LocalDate.parse accepts only yyyy-MM-dd and throws DateTimeParseException otherwise. The
    // result is the last millisecond of the local day; in a zone at UTC-6, for example, that is
    // 05:59:59.999 UTC the next day.
    return LocalDate.parse(diaLocal)
        .atTime(23, 59, 59, 999_000_000)
        .atZone(zona)
        .toInstant()
        .toEpochMilli()
}

// ── Platillo ──────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toPlatillo(): Platillo? { return try {
    // The cast is unchecked. An element that is not a map fails inside the mapping below, and the
    // catch then returns null for the whole dish.
    @Suppress("UNCHECKED_CAST")
    val tamanosRaw = (get("tamanos") as? List<Map<String, Any>>) ?: emptyList()
    // nombre and precio are required. categoria defaults to "General", tipoIcono to "ninguno",
    // disponible to true, and imagenUri may be null.
    Platillo(
        id          = id,
        nombre      = getString("nombre") ?: return null,
        descripcion = getString("descripcion") ?: "",
        precio      = getDouble("precio") ?: return null,
        categoria   = getString("categoria") ?: "General",
        disponible  = getBoolean("disponible") ?: true,
        tipoIcono   = getString("tipoIcono") ?: "ninguno",
        imagenUri   = getString("imagenUri"),
        tamanos     = tamanosRaw.map { m ->
            TamanoPlatillo(
                nombre = (m["nombre"] as? String) ?: "",
                precio = (m["precio"] as? Double) ?: (m["precio"] as? Long)?.toDouble() ?: 0.0
            )
        }
    )
} catch (_: Exception) { null } }

/**
 * Sizes are stored as a list of maps with nombre and precio. A null imagenUri is written as a null
 * field.
 */
private fun Platillo.toMap() = mapOf(
    "nombre" to nombre, "descripcion" to descripcion,
    "precio" to precio, "categoria" to categoria,
    "disponible" to disponible, "tipoIcono" to tipoIcono,
    "imagenUri" to imagenUri,
    "tamanos"   to tamanos.map { mapOf("nombre" to it.nombre, "precio" to it.precio) }
)

// ── Orden ─────────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toOrden(): Orden? { return try {
    // meseroId and mesa are required. A missing estado reads as ABIERTA, which places the order
    // among the open ones.
    Orden(
        id            = id,
        meseroId      = getString("meseroId") ?: return null,
        mesa          = getString("mesa") ?: return null,
        personas      = getLong("personas")?.toInt() ?: 0,
        estado        = getString("estado") ?: "ABIERTA",
        fechaApertura = getLong("fechaApertura") ?: System.currentTimeMillis(),
        fechaCierre   = getLong("fechaCierre"),
        total         = getDouble("total") ?: 0.0,
        notas         = getString("notas") ?: "",
        metodoPago    = getString("metodoPago"),
        paraLlevar    = getBoolean("paraLlevar") ?: false
    )
} catch (_: Exception) { null } }

/**
 * fechaCierre and metodoPago are written even when null, so an open order stores them as null
 * fields.
 */
private fun Orden.toMap() = mapOf(
    "meseroId" to meseroId, "mesa" to mesa, "personas" to personas,
    "estado" to estado, "fechaApertura" to fechaApertura,
    "fechaCierre" to fechaCierre, "total" to total,
    "notas" to notas, "metodoPago" to metodoPago,
    "paraLlevar" to paraLlevar
)

/** `platilloId` puede estar guardado como texto o como número. */
private fun DocumentSnapshot.platilloIdDesdeFirestore(): String =
    when (val s = get("platilloId") as? String) {
        // Uses the text value when it is non-blank, and otherwise tries a number. A numeric 42
        // becomes "42"; neither form gives "".
        null -> getLong("platilloId")?.toString() ?: ""
        else -> if (s.isBlank()) getLong("platilloId")?.toString() ?: "" else s
    }

// ── DetalleOrden ──────────────────────────────────────────────────────────────

fun DocumentSnapshot.toDetalleOrden(ordenId: String): DetalleOrden? { return try {
    // nombrePlatillo is required.
    val nombre = getString("nombrePlatillo") ?: return null
    val idFs = platilloIdDesdeFirestore()
    // Without a usable platillo id, the key is built from the name, so nombre "Tacos" gives
    // "_nombre:Tacos".
    val platilloId = if (idFs.isNotBlank()) idFs else "_nombre:$nombre"
    // cantidad and precioUnitario are required, and ordenId comes from the caller.
    DetalleOrden(
        id             = id,
        ordenId        = ordenId,
        platilloId     = platilloId,
        nombrePlatillo = nombre,
        cantidad       = getLong("cantidad")?.toInt() ?: return null,
        precioUnitario = getDouble("precioUnitario") ?: return null,
        notas          = getString("notas") ?: "",
        restauranteId  = getString("restauranteId") ?: "",
        tamanoNombre   = getString("tamanoNombre") ?: ""
    )
} catch (_: Exception) { null } }

/**
 * platilloId is always written as text, including the name-based fallback if a converted detalle
 * is saved back.
 */
private fun DetalleOrden.toMap() = mapOf(
    "platilloId"     to platilloId,
    "nombrePlatillo" to nombrePlatillo,
    "cantidad"       to cantidad,
    "precioUnitario" to precioUnitario,
    "notas"          to notas,
    "restauranteId"  to restauranteId,
    "tamanoNombre"   to tamanoNombre
)

// ── PedidoCocina ──────────────────────────────────────────────────────────────

fun DocumentSnapshot.toPedidoCocina(): PedidoCocina? { return try {
    // The items list is cast unchecked, like the sizes list in toPlatillo.
    @Suppress("UNCHECKED_CAST")
    val itemsRaw = get("items") as? List<Map<String, Any>> ?: emptyList()
    // Only mesa is required. estado defaults to PENDIENTE, which puts such a pedido in the active
    // kitchen flow if it also matches the server filter.
    PedidoCocina(
        id           = id,
        ordenId      = getString("ordenId") ?: "",
        mesa         = getString("mesa") ?: return null,
        meseroId     = getString("meseroId") ?: "",
        meseroNombre = getString("meseroNombre") ?: "",
        items        = itemsRaw.map { m ->
            ItemCocina(
                nombre   = m["nombre"] as? String ?: "",
                cantidad = (m["cantidad"] as? Long)?.toInt() ?: 0,
                notas    = m["notas"] as? String ?: ""
            )
        },
        estado     = getString("estado") ?: "PENDIENTE",
        timestamp  = getLong("timestamp") ?: System.currentTimeMillis(),
        paraLlevar = getBoolean("paraLlevar") ?: false
    )
} catch (_: Exception) { null } }

/**
 * Items are written as maps with nombre, cantidad and notas, the keys that toPedidoCocina reads.
 */
private fun PedidoCocina.toMap() = mapOf(
    "ordenId" to ordenId, "mesa" to mesa,
    "meseroId" to meseroId, "meseroNombre" to meseroNombre,
    "items" to items.map { mapOf("nombre" to it.nombre, "cantidad" to it.cantidad, "notas" to it.notas) },
    "estado" to estado, "timestamp" to timestamp, "paraLlevar" to paraLlevar
)

// ── NotificacionMesero ────────────────────────────────────────────────────────

fun DocumentSnapshot.toNotificacion(): NotificacionMesero? { return try {
    // meseroId is required. A missing leida counts as unread, so the notification appears in
    // notificacionesMesero.
    NotificacionMesero(
        id        = id,
        meseroId  = getString("meseroId") ?: return null,
        mesa      = getString("mesa") ?: "",
        leida     = getBoolean("leida") ?: false,
        timestamp = getLong("timestamp") ?: System.currentTimeMillis()
    )
} catch (_: Exception) { null } }

// ── MenuDigital ───────────────────────────────────────────────────────────────

fun DocumentSnapshot.toMenuDigital(): MenuDigital? { return try {
    // layoutId defaults to 1, activo to true, and categorias to an empty list.
    MenuDigital(
        id         = id,
        nombre     = getString("nombre") ?: return null,
        layoutId   = (getLong("layoutId") ?: 1).toInt(),
        categorias = (get("categorias") as? List<String>) ?: emptyList(),
        activo     = getBoolean("activo") ?: true,
        creadoEn   = getLong("creadoEn") ?: System.currentTimeMillis()
    )
} catch (_: Exception) { null } }

/**
 * Written without an id, which guardarMenuDigital takes from the document key.
 */
private fun MenuDigital.toMap() = mapOf(
    "nombre" to nombre, "layoutId" to layoutId,
    "categorias" to categorias, "activo" to activo, "creadoEn" to creadoEn
)

// ── EncuestaSatisfaccion ───────────────────────────────────────────────────────

fun DocumentSnapshot.toEncuestaSatisfaccion(): EncuestaSatisfaccion? = try {
    // Every field has a default, so only an exception produces null.
    EncuestaSatisfaccion(
        id                 = id,
        ordenId            = getString("ordenId") ?: "",
        mesa               = getString("mesa") ?: "",
        meseroId           = getString("meseroId") ?: "",
        meseroNombre       = getString("meseroNombre") ?: "",
        p1AtencionAmable   = getBoolean("p1AtencionAmable") ?: false,
        p2TiempoEsperaOk   = getBoolean("p2TiempoEsperaOk") ?: false,
        p3ComidaExpectativas = getBoolean("p3ComidaExpectativas") ?: false,
        p4Recomendaria     = getBoolean("p4Recomendaria") ?: false,
        sugerenciaMejora   = getString("sugerenciaMejora") ?: "",
        timestamp          = getLong("timestamp") ?: System.currentTimeMillis(),
        restauranteId      = getString("restauranteId") ?: ""
    )
} catch (_: Exception) { null }

/**
 * Written without an id, which readers take from the document key.
 */
fun EncuestaSatisfaccion.toMapEncuesta() = mapOf(
    "ordenId" to ordenId, "mesa" to mesa,
    "meseroId" to meseroId, "meseroNombre" to meseroNombre,
    "p1AtencionAmable" to p1AtencionAmable, "p2TiempoEsperaOk" to p2TiempoEsperaOk,
    "p3ComidaExpectativas" to p3ComidaExpectativas, "p4Recomendaria" to p4Recomendaria,
    "sugerenciaMejora" to sugerenciaMejora, "timestamp" to timestamp,
    "restauranteId" to restauranteId
)

// ── Licencia / Suscripción ────────────────────────────────────────────────────

fun DocumentSnapshot.toSuscripcionSnapshot(): SuscripcionSnapshot? { return try {
    // A missing plan rejects the subscription.
    val plan = PlanLicencia.desdeFirestore(getString("plan") ?: return null)
    // A Timestamp value is preferred, then numeric milliseconds; with neither, the expiry is 0L.
    val ts = getTimestamp("fechaVencimiento")
    val vence = ts?.toDate()?.time
        ?: (getLong("fechaVencimiento") ?: 0L)
    // A missing activa counts as active.
    SuscripcionSnapshot(
        plan        = plan,
        fechaVencimientoMillis = vence,
        activa      = getBoolean("activa") ?: true,
        licenciaDocId = getString("licenciaDocId") ?: "",
    )
} catch (_: Exception) { null } }
