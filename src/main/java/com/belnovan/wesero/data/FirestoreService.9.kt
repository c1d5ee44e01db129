package com.belnovan.wesero.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.belnovan.wesero.data.entidades.MenuDigital
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirestoreService(
    private val firestore: FirebaseFirestore,
    private val authRepository: AuthRepository? = null,
    private val storageService: StorageService? = null
) {

    /**
     * Emits an empty list and closes when not configured, so collectors finish instead of waiting.
     * Listener errors also emit an empty list rather than failing the flow.
     */
    val menusDigitales: Flow<List<MenuDigital>> = callbackFlow {
        if (!getConfigurado()) { trySend(emptyList()); close(); return@callbackFlow }
        val registro = getBase().collection("menus_digitales")
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) { trySend(emptyList()); return@addSnapshotListener }
                trySend(snapshot.documents.mapNotNull { it.toMenuDigital() })
            }
        // Removes the snapshot listener when the collector cancels; without this the listener
        // would stay registered.
        awaitClose { registro.remove() }
    }

    /** Quita una categoría de las categorías adicionales del restaurante (`categoriasAdicionales`). */
    suspend fun eliminarCategoriaAdicional(nombre: String) {
        if (!getConfigurado()) return
        val n = nombre.trim()
        if (n.isBlank()) return
        val snap = getRestauranteRef().get().await()
        val actual = (snap.get("categoriasAdicionales") as? List<*>)
            ?.filterIsInstance<String>()
            ?.filter { it.isNotBlank() }
            ?.toMutableList()
            ?: mutableListOf()
        // Returns without writing when the name is absent. When it does write, non-string and
        // blank entries are left out of the stored list.
        if (!actual.remove(n)) return
        getRestauranteRef()
            .set(mapOf("categoriasAdicionales" to actual), SetOptions.merge())
            .await()
    }

    /**
     * Renombra una categoría del catálogo personalizado y actualiza todos los platillos y menús que la usaban.
     * Solo aplica a categorías de `categoriasAdicionales`; si no está ahí lanza IllegalArgumentException.
     */
    suspend fun renombrarCategoriaEnRestaurante(antiguo: String, nuevo: String) {
        if (!getConfigurado()) return
        val viejo = antiguo.trim()
        val nuevoNom = nuevo.trim()
        // Blank names or an unchanged name do nothing.
        if (viejo.isBlank() || nuevoNom.isBlank() || viejo == nuevoNom) return

        val snap = getRestauranteRef().get().await()
        val actual = (snap.get("categoriasAdicionales") as? List<*>)
            ?.filterIsInstance<String>()
            ?.filter { it.isNotBlank() }
            ?.toMutableList()
            ?: mutableListOf()
        val idx = actual.indexOf(viejo)
        require(idx >= 0) { "Esa categoría no está en tu catálogo personalizado." }
        // The duplicate check ignores case but skips the old name itself, so renaming "Postres" to
        // "postres" is allowed, while renaming it to "BEBIDAS" fails if "Bebidas" exists.
        if (actual.any { it != viejo && it.equals(nuevoNom, true) }) {
            throw IllegalArgumentException("Ya existe una categoría con ese nombre.")
        }

        // The catalog is written first; dishes and menus are then updated one by one, not in a
        // single batch.
        actual[idx] = nuevoNom
        getRestauranteRef()
            .set(mapOf("categoriasAdicionales" to actual), SetOptions.merge())
            .await()

        // Matches the old name exactly, including case.
        val platillos = getBase().collection("platillos")
            .whereEqualTo("categoria", viejo)
            .get()
            .await()
        platillos.documents.mapNotNull { it.toPlatillo() }.forEach { p ->
            actualizarPlatillo(p.copy(categoria = nuevoNom))
        }

        val menus = getBase().collection("menus_digitales").get().await()
        menus.documents.mapNotNull { it.toMenuDigital() }.forEach { m ->
            if (m.categorias.contains(viejo)) {
                // Replaces every occurrence of the old name in the menu, not only the first.
                val nuevas = m.categorias.map { c -> if (c == viejo) nuevoNom else c }
                guardarMenuDigital(m.copy(categorias = nuevas))
            }
        }
    }

    suspend fun setClabeInterbancaria(clabe: String) {
        if (!getConfigurado()) return
        val s = clabe.trim()
        getRestauranteRef()
            .set(mapOf("clabeInterbancaria" to s), SetOptions.merge())
            .await()
    }

    companion object {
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
    }
}
