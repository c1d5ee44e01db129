// Stand-in for the Firebase Firestore client: collections, queries (equality, ranges, or-filters,
// orderBy, limit) and query snapshots of the in-memory database (stubs/, see README).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Filters, sorts and limits one collection of the in-memory store, with each call building a new
 * query; get() returns a task that is already complete, unlike Firestore's asynchronous read.
 */
internal typealias Condicion = (Map<String, Any?>) -> Boolean

open class Query internal constructor(
    internal val ruta: String,
    private val condiciones: List<Condicion>,
    private val orden: List<Pair<String, Direction>>,
    private val limite: Int
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query = where(Filter.equalTo(field, value))

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = rango(field, value) { it >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query = rango(field, value) { it <= 0 }

    fun where(filter: Filter): Query = Query(ruta, condiciones + filter.condicion, orden, limite)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(ruta, condiciones, orden + (field to direction), limite)

    /**
     * Firestore rejects a limit below one, but here zero gives an empty result.
     */
    fun limit(limit: Long): Query = Query(ruta, condiciones, orden, limit.toInt())

    fun get(): Task<QuerySnapshot> = Tasks.forResult(leer())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        Almacen.escuchar(::leer, { s -> s.documents.map { it.reference.path to it.datos } }, listener)

    private fun rango(field: String, value: Any, cumple: (Int) -> Boolean): Query {
        val limiteRango = normalizar(value)
        return where(Filter { d -> d.containsKey(field) && mismoTipo(d[field], limiteRango) && cumple(comparar(d[field], limiteRango)) })
    }

    /** Documents that pass every filter and have every orderBy field, sorted (then by id) and cut to the limit. */
    private fun leer(): QuerySnapshot {
        val descendente = orden.lastOrNull()?.second == Direction.DESCENDING
        val comparador = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((campo, direccion) in orden) {
                val r = comparar(a.second[campo], b.second[campo])
                if (r != 0) return@Comparator if (direccion == Direction.DESCENDING) -r else r
            }
            if (descendente) b.first.compareTo(a.first) else a.first.compareTo(b.first)
        }
        return QuerySnapshot(
            Almacen.hijos(ruta)
                .filter { (_, d) -> condiciones.all { it(d) } && orden.all { d.containsKey(it.first) } }
                .sortedWith(comparador)
                .take(limite)
                .map { (r, d) -> DocumentSnapshot(DocumentReference(r), d) }
        )
    }
}

class CollectionReference internal constructor(path: String) : Query(path, emptyList(), emptyList(), Int.MAX_VALUE) {

    fun document(): DocumentReference = document(com.google.firebase.idAleatorio(20))

    /**
     * The path is not checked here, whereas Firestore throws IllegalArgumentException when the
     * joined path has an odd number of segments.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference("$ruta/$documentPath")
}

class Filter internal constructor(internal val condicion: Condicion) {
    companion object {
        @JvmStatic
        fun equalTo(field: String, value: Any?): Filter {
            val buscado = normalizar(value)
            return Filter { d -> d.containsKey(field) && iguales(d[field], buscado) }
        }

        @JvmStatic
        fun or(vararg filters: Filter): Filter = Filter { d -> filters.any { it.condicion(d) } }
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}
