// Stand-in for the Firebase Firestore client: a small in-memory database, process-global, with
// auto ids, set / merge / update / delete, batches, queries and snapshot listeners that fire on
// every change, delivered on the main looper like the real client (stubs/, see README).
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    fun batch(): WriteBatch = WriteBatch()

    companion object {
        private val instancia = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instancia
    }
}

/** Writes applied all together on [commit]: if one update finds no document, none is applied. */
class WriteBatch internal constructor() {
    private val operaciones = mutableListOf<Operacion>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch =
        apply { operaciones += documentRef.opSet(data, null) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { operaciones += documentRef.opUpdate(data) }

    fun commit(): Task<Void> = Almacen.aplicar(operaciones.toList())
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

/** One write: the document path and the new content computed from the current one (null = absent). */
internal class Operacion(val ruta: String, val cambio: (Map<String, Any?>?) -> Map<String, Any?>?)

/** The database: documents by full path ("col/doc/sub/doc"), sorted, so a collection lists by id. */
internal object Almacen {
    private val documentos = TreeMap<String, Map<String, Any?>>()
    private val escuchas = LinkedHashSet<Escucha<*>>()

    @Synchronized
    fun documento(ruta: String): Map<String, Any?>? = documentos[ruta]

    /** Documents directly inside the collection [coleccion], by id. */
    @Synchronized
    fun hijos(coleccion: String): List<Pair<String, Map<String, Any?>>> =
        documentos.subMap("$coleccion/", "${coleccion}0").entries
            .filter { '/' !in it.key.substring(coleccion.length + 1) }
            .map { it.key to it.value }

    fun aplicar(operaciones: List<Operacion>): Task<Void> {
        val pendientes = mutableListOf<Runnable>()
        synchronized(this) {
            val nuevos = LinkedHashMap<String, Map<String, Any?>?>()
            try {
                for (op in operaciones) {
                    nuevos[op.ruta] = op.cambio(if (op.ruta in nuevos) nuevos[op.ruta] else documentos[op.ruta])
                }
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            nuevos.forEach { (ruta, datos) -> if (datos == null) documentos.remove(ruta) else documentos[ruta] = datos }
            escuchas.forEach { it.revisar(pendientes) }
        }
        pendientes.forEach { it.run() }
        return Tasks.forResult(null)
    }

    fun <T> escuchar(leer: () -> T, firma: (T) -> Any?, oyente: EventListener<T>): ListenerRegistration {
        val escucha = Escucha(leer, firma, oyente)
        val pendientes = mutableListOf<Runnable>()
        synchronized(this) {
            escuchas += escucha
            escucha.revisar(pendientes)
        }
        pendientes.forEach { it.run() }
        return escucha
    }

    @Synchronized
    fun quitar(escucha: Escucha<*>) {
        escuchas -= escucha
    }

    /**
     * A snapshot listener: after each write it reads its document / query again and delivers it
     * when it changed. Deliveries are posted (under the lock, so in order) to the main looper when
     * there is one; otherwise they are run by the writer after the lock is released.
     */
    class Escucha<T>(
        private val leer: () -> T,
        private val firma: (T) -> Any?,
        private val oyente: EventListener<T>
    ) : ListenerRegistration {
        @Volatile
        private var activa = true
        private var ultima: Any? = this

        fun revisar(pendientes: MutableList<Runnable>) {
            val valor = leer()
            val f = firma(valor)
            if (f == ultima) return
            ultima = f
            val entrega = Runnable { if (activa) oyente.onEvent(valor, null) }
            val principal = Looper.getMainLooper()
            if (principal != null) Handler(principal).post(entrega) else pendientes += entrega
        }

        override fun remove() {
            activa = false
            quitar(this)
        }
    }
}

/** Stored form of a value, as the real client keeps it: integral numbers as Long, floating as Double, copies of maps and lists. */
internal fun normalizar(valor: Any?): Any? = when (valor) {
    null, is Boolean, is String, is Timestamp, is DocumentReference -> valor
    is Long, is Int, is Short, is Byte -> (valor as Number).toLong()
    is Double, is Float -> (valor as Number).toDouble()
    is Date -> Timestamp(valor)
    is Enum<*> -> valor.name
    is Map<*, *> -> valor.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k as String to normalizar(v) }
    is List<*> -> valor.mapTo(ArrayList()) { normalizar(it) }
    is Array<*> -> valor.mapTo(ArrayList()) { normalizar(it) }
    else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${valor.javaClass.name}")
}

@Suppress("UNCHECKED_CAST")
internal fun normalizarDocumento(data: Any): Map<String, Any?> =
    normalizar(data as? Map<*, *> ?: throw IllegalArgumentException("Invalid data. Only maps are supported")) as Map<String, Any?>

/** Firestore's order of types: null < Boolean < numbers < Timestamp < String < reference < list < map. */
private fun tipoOrden(valor: Any?): Int = when (valor) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is DocumentReference -> 5
    is List<*> -> 6
    else -> 7
}

internal fun mismoTipo(a: Any?, b: Any?): Boolean = tipoOrden(a) == tipoOrden(b)

internal fun comparar(a: Any?, b: Any?): Int {
    val porTipo = tipoOrden(a).compareTo(tipoOrden(b))
    if (porTipo != 0) return porTipo
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        else -> 0
    }
}

internal fun iguales(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) comparar(a, b) == 0 else a == b
