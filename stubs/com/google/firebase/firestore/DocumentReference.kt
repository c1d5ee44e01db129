// Stand-in for the Firebase Firestore client: document references and document snapshots of the
// in-memory database (stubs/, see README).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

/**
 * Reads and writes go straight to the in-memory Almacen and return Tasks that are already
 * finished, unlike Firestore, whose Tasks complete later once the cache or server answers.
 */
class DocumentReference internal constructor(val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(leer())

    fun set(data: Any): Task<Void> = Almacen.aplicar(listOf(opSet(data, null)))

    fun set(data: Any, options: SetOptions): Task<Void> = Almacen.aplicar(listOf(opSet(data, options)))

    fun update(data: Map<String, Any?>): Task<Void> = Almacen.aplicar(listOf(opUpdate(data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val campos = mutableMapOf(field to value)
        moreFieldsAndValues.toList().chunked(2).forEach { (f, v) -> campos[f as String] = v }
        return update(campos)
    }

    fun delete(): Task<Void> = Almacen.aplicar(listOf(Operacion(path) { null }))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        Almacen.escuchar(::leer, { it.datos }, listener)

    internal fun leer(): DocumentSnapshot = DocumentSnapshot(this, Almacen.documento(path))

    internal fun opSet(data: Any, options: SetOptions?): Operacion {
        val nuevos = normalizarDocumento(data)
        return Operacion(path) { actual -> if (options != null && actual != null) fusionar(actual, nuevos) else nuevos }
    }

    internal fun opUpdate(data: Map<String, Any?>): Operacion {
        val nuevos = normalizarDocumento(data)
        return Operacion(path) { actual ->
            actual ?: throw FirebaseFirestoreException(
                "NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
            )
            // Keys are added as they stand, so a dotted name like "a.b" becomes one top-level
            // field, whereas Firestore's update reads it as a path to a nested field.
            actual + nuevos
        }
    }
}

/** set(..., SetOptions.merge()): nested maps are merged field by field, other values replaced. */
@Suppress("UNCHECKED_CAST")
private fun fusionar(actual: Map<String, Any?>, nuevos: Map<String, Any?>): Map<String, Any?> =
    LinkedHashMap(actual).apply {
        nuevos.forEach { (k, v) ->
            val previo = this[k]
            this[k] = if (previo is Map<*, *> && v is Map<*, *>) fusionar(previo as Map<String, Any?>, v as Map<String, Any?>) else v
        }
    }

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val datos: Map<String, Any?>?
) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = normalizar(datos) as Map<String, Any>?

    fun exists(): Boolean = datos != null

    fun get(field: String): Any? = normalizar(datos?.get(field))

    fun getString(field: String): String? = campo(field)

    fun getBoolean(field: String): Boolean? = campo(field)

    fun getLong(field: String): Long? = campo<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = campo<Number>(field)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = campo(field)

    private inline fun <reified T> campo(field: String): T? {
        val valor = datos?.get(field) ?: return null
        return valor as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}
