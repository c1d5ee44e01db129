package com.belnovan.wesero

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.data.AppPreferences
import com.belnovan.wesero.data.FirestoreService
import com.belnovan.wesero.data.PlatilloImagenesCache
import com.belnovan.wesero.data.RestauranteImagenesCache
import com.belnovan.wesero.data.RestauranteRepository

// Application personalizada.
// Antes de cualquier Activity, inicia la sesión anónima de Firebase
// si no hay usuario, para que las operaciones de Firestore estén autenticadas.
class RestauranteApp : Application() {

    val preferences: AppPreferences by lazy { AppPreferences(this) }
    val imagenesCache: RestauranteImagenesCache by lazy { RestauranteImagenesCache(this) }
    val platilloImagenesCache: PlatilloImagenesCache by lazy { PlatilloImagenesCache(this) }
    /**
     * Built once per process with the restaurant ID stored at first access, or an empty string if
     * none is stored. A changed ID only takes effect after a process restart.
     */
    val repositorio: RestauranteRepository by lazy {
        RestauranteRepository(FirestoreService(preferences.restauranteId ?: ""))
    }

    override fun onCreate() {
        super.onCreate()
        asegurarSesionFirebase()
    }

    // Guarda el restauranteId en las preferencias y reinicia la app completamente.
    // Usa commit() (síncrono) para garantizar que los datos se guarden antes del kill.
    // Se usa killProcess para terminar el proceso entero y que otras Activities
    // con estado cacheado también se reinicien correctamente.
    fun inicializarYReiniciar(
        context: Context,
        restauranteId: String,
        nombreRestaurante: String = "",
        codigoRestaurante: String = ""
    ) {
        // Limpia caché de imágenes antes de reiniciar
        imagenesCache.limpiarTodo()
        // Both caches are cleared before the new ID is stored, so nothing cached under the
        // previous restaurant survives the restart.
        platilloImagenesCache.limpiarTodo()

        // commit() (no apply()) garantiza escritura síncrona antes de matar el proceso
        preferences.restauranteId = restauranteId
        // A blank name or code leaves the previously stored value in place.
        if (nombreRestaurante.isNotBlank()) preferences.nombreRestaurante = nombreRestaurante
        if (codigoRestaurante.isNotBlank()) preferences.codigoRestaurante = codigoRestaurante

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows starting from a non-Activity context. CLEAR_TASK drops the existing
            // back stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(intent)
        // The new process rereads preferences and rebuilds every lazy field from scratch.
        Process.killProcess(Process.myPid())
    }

    // Cierra sesión de Firebase, limpia las preferencias y reinicia la app completamente.
    fun desvincularYReiniciar(context: Context) {
        // Cierra sesión anónima de Firebase
        Firebase.auth.signOut()
        // Limpia caché de imágenes antes de reiniciar
        imagenesCache.limpiarTodo()
        platilloImagenesCache.limpiarTodo()
        // commit() para escritura síncrona antes del kill
        preferences.limpiar()
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(intent)
        Process.killProcess(Process.myPid())
    }

    private fun asegurarSesionFirebase() {
        val auth = Firebase.auth
        if (auth.currentUser == null) {
            // This is asynchronous, so onCreate returns before sign-in finishes. Early Firestore
            // calls may still run without a user, and a failure is not retried here.
            auth.signInAnonymously()
                .addOnFailureListener { /* El fallo se ignora */ }
        }
    }
}
