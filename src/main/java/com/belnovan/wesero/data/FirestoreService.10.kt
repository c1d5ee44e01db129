package com.belnovan.wesero.data

import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.data.entidades.MenuDigital
import kotlinx.coroutines.tasks.await

class FirestoreService(private val restauranteId: String) {

    // ── Menú digital ───────────────────────────────────────────────────────────

    suspend fun guardarMenuDigital(menu: MenuDigital): String {
        if (!configurado) return ""
        // An empty id means a new menu; Firestore generates the id, which is returned so the
        // caller can keep it.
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
        return try { restauranteRef.get().await().getString("codigoRestaurante") } catch (_: Exception) { null }
    }

    suspend fun setCodigoRestaurante(codigo: String) {
        if (!configurado) return
        // Merge keeps the restaurant document's other fields.
        restauranteRef.set(mapOf("codigoRestaurante" to codigo), SetOptions.merge()).await()
    }

    // ── Colección global de códigos de restaurante ─────────────────────────────

    companion object {
        /** Busca un restaurante por su código. */
        suspend fun buscarRestaurantePorCodigo(codigo: String): ResultadoBusqueda {
            return try {
                // Codes are keyed as uppercase().trim() here and in the other two lookups, so "
                // ab12cd" and "AB12CD" reach the same document; keep all three identical.
                val doc = Firebase.firestore
                    .collection("codigos_restaurante")
                    .document(codigo.uppercase().trim())
                    .get().await()
                if (!doc.exists()) return ResultadoBusqueda.NoEncontrado
                // A document without restauranteId counts as not found.
                val id = doc.getString("restauranteId") ?: return ResultadoBusqueda.NoEncontrado
                ResultadoBusqueda.Encontrado(id, doc.getString("nombre") ?: "")
            } catch (e: Exception) {
                // Only a message mentioning permission counts as a rules error; every other
                // exception is reported as lost connection.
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
            // A set without merge replaces the whole document, including any earlier
            // restauranteId.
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
            // 32 symbols over 6 positions gives 32^6 = 1,073,741,824 possible codes.
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"   // sin I, O, 0, 1
            return (1..6).map { chars.random() }.joinToString("")
        }
    }
}

sealed class ResultadoBusqueda {
    data class  Encontrado(val restauranteId: String, val nombre: String) : ResultadoBusqueda()
    object      NoEncontrado : ResultadoBusqueda()
    data class  ErrorRed(val mensaje: String) : ResultadoBusqueda()
}
