/*
 * Signs users in or registers them with Firebase Authentication, by email and password or by a
 * Google ID token, and reports progress through a StateFlow of EstadoAuth. Each flow sets
 * Cargando, awaits the auth call, then runs asegurarCodigoRestaurante so a restaurant code exists
 * locally, in the user's Firestore data and in the global registry. Only then does it report
 * Exitoso or hand off to RestauranteApp.inicializarYReiniciar. Any exception becomes a Spanish
 * message through mensajeAmigable. Preferences on the application object are state that all these
 * flows read and write.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.FirestoreService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val auth = Firebase.auth
    /**
     * The cast requires the running Application to be RestauranteApp; any other type throws
     * ClassCastException when the view model is built.
     */
    private val restauranteApp = app as RestauranteApp

    /**
     * Starts at Idle; only this class writes it, and the UI observes the read-only estado.
     */
    private val _estado = MutableStateFlow<EstadoAuth>(EstadoAuth.Idle)
    val estado: StateFlow<EstadoAuth> = _estado.asStateFlow()

    fun iniciarSesion(email: String, password: String, context: Context) {
        viewModelScope.launch {
            _estado.value = EstadoAuth.Cargando
            try {
                // Only the email is trimmed; the password is sent exactly as typed.
                val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
                // A null user throws here and lands in the catch below, which shows "Error:
                // Usuario inválido" because no keyword in mensajeAmigable matches.
                val uid = result.user?.uid ?: throw Exception("Usuario inválido")
                
                // Re-asegurar código si falta
                val nombreActual = restauranteApp.preferences.nombreRestaurante
                // A blank stored name falls back to the account email, then "Mi Restaurante"; this
                // fallback is passed along but not saved to preferences.
                val nombre = if (nombreActual.isBlank()) result.user?.email ?: "Mi Restaurante" else nombreActual
                asegurarCodigoRestaurante(uid, nombre)

                // If the preferences already belong to this uid, success is reported directly;
                // otherwise the app reinitializes for the new uid and estado stays at Cargando.
                if (restauranteApp.preferences.restauranteId == uid) {
                    _estado.value = EstadoAuth.Exitoso(uid)
                } else {
                    restauranteApp.inicializarYReiniciar(context, uid)
                }
            } catch (e: Exception) {
                _estado.value = EstadoAuth.Error(mensajeAmigable(e))
            }
        }
    }

    fun registrar(email: String, password: String, nombreRestaurante: String, context: Context) {
        viewModelScope.launch {
            _estado.value = EstadoAuth.Cargando
            try {
                val result = auth.createUserWithEmailAndPassword(email.trim(), password).await()
                val uid = result.user?.uid ?: throw Exception("Error al crear usuario")
                // Saved before the code is ensured, so the name is kept locally even if the
                // Firestore steps fail.
                restauranteApp.preferences.nombreRestaurante = nombreRestaurante.trim()
                
                // Asegurar código para nuevo registro
                asegurarCodigoRestaurante(uid, nombreRestaurante.trim())
                
                // Registration always reinitializes the app and never emits Exitoso.
                restauranteApp.inicializarYReiniciar(context, uid)
            } catch (e: Exception) {
                _estado.value = EstadoAuth.Error(mensajeAmigable(e))
            }
        }
    }

    fun procesarGoogleSignIn(idToken: String, context: Context) {
        // A blank token is rejected at once, without launching a coroutine or passing through
        // Cargando.
        if (idToken.isBlank()) {
            _estado.value = EstadoAuth.Error("No se pudo obtener la cuenta de Google")
            return
        }
        viewModelScope.launch {
            _estado.value = EstadoAuth.Cargando
            try {
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                val result = auth.signInWithCredential(credential).await()
                val uid = result.user?.uid ?: throw Exception("Usuario inválido")
                
                // Si es nuevo usuario, usar el nombre de Google
                if (result.additionalUserInfo?.isNewUser == true) {
                    // Only a brand-new account overwrites the stored name, preferring the display
                    // name, then the email.
                    restauranteApp.preferences.nombreRestaurante = result.user?.displayName ?: result.user?.email ?: "Mi Restaurante"
                }
                
                // Si no tenemos nombre, usar el de Google
                val nombreActual = restauranteApp.preferences.nombreRestaurante
                val nombre = if (nombreActual.isBlank()) result.user?.displayName ?: result.user?.email ?: "Mi Restaurante" else nombreActual
                
                // Asegurar código para usuario Google
                asegurarCodigoRestaurante(uid, nombre)
                
                if (restauranteApp.preferences.restauranteId == uid) {
                    _estado.value = EstadoAuth.Exitoso(uid)
                } else {
                    restauranteApp.inicializarYReiniciar(context, uid)
                }
            } catch (e: Exception) {
                _estado.value = EstadoAuth.Error(mensajeAmigable(e))
            }
        }
    }

    /**
     * Leaves estado untouched, and any exception from ensuring the code is discarded.
     */
    fun asegurarCodigoSiAdmin(uid: String, nombre: String) {
        viewModelScope.launch {
            try {
                asegurarCodigoRestaurante(uid, nombre)
            } catch (e: Exception) {}
        }
    }

    fun setError(mensaje: String) { _estado.value = EstadoAuth.Error(mensaje) }
    fun resetEstado() { _estado.value = EstadoAuth.Idle }

    /**
     * Three steps: resolve the code, register it globally, then store the name; only the last two
     * catch their own errors.
     */
    private suspend fun asegurarCodigoRestaurante(uid: String, nombre: String) {
        val fs = FirestoreService(uid)
        
        // 1. Resolver código local (o recuperar de FS / Crear nuevo)
        val codigo = if (restauranteApp.preferences.codigoRestaurante.isBlank()) {
            val codigoExistente = fs.getCodigoRestaurante()
            if (!codigoExistente.isNullOrBlank()) {
                restauranteApp.preferences.codigoRestaurante = codigoExistente
                codigoExistente
            } else {
                var c: String
                // Each loop pass queries the global registry; an exception here propagates to the
                // caller's catch and becomes an Error state.
                do {
                    c = FirestoreService.generarCodigoRestaurante()
                } while (FirestoreService.codigoExisteGlobal(c))
                // The new code is written to the user's Firestore data before preferences, so a
                // failed write leaves preferences blank and the next call retries.
                fs.setCodigoRestaurante(c)
                restauranteApp.preferences.codigoRestaurante = c
                c
            }
        } else {
            restauranteApp.preferences.codigoRestaurante
        }

        // 2. Sincronizar Datos Globales (Código + Nombre Restaurante)
        try {
            // A code already in the registry is left as is, so an existing owner entry is never
            // overwritten.
            if (!FirestoreService.codigoExisteGlobal(codigo)) {
                FirestoreService.registrarCodigoRestaurante(codigo, uid, nombre)
            }
        } catch (e: Exception) {
            // Fallo silencioso en la escritura global, pero el local ya está seguro.
        }
        try {
            fs.setNombreRestaurante(nombre)
        } catch (e: Exception) {
            // Fallo silencioso al guardar el nombre del restaurante.
        }
    }

    /**
     * Branches are checked top to bottom and the first match wins. For example, "The email address
     * is already in use by another account." lowercases to match "already in use" and yields "Este
     * correo ya está registrado". A null message becomes "Error: ".
     */
    private fun mensajeAmigable(e: Exception): String {
        val msg = e.message ?: ""
        return when {
            // Upper-case error codes are matched case-sensitively, while the English phrases are
            // compared in lower case.
            msg.contains("INVALID_LOGIN_CREDENTIALS") ||
            msg.contains("INVALID_EMAIL") ||
            msg.lowercase().contains("no user record") -> "Correo o contraseña incorrectos"

            msg.contains("EMAIL_EXISTS") ||
            msg.lowercase().contains("already in use") -> "Este correo ya está registrado"

            msg.contains("WEAK_PASSWORD") ||
            msg.lowercase().contains("at least 6") -> "La contraseña debe tener mínimo 6 caracteres"

            msg.contains("NETWORK_ERROR") ||
            msg.lowercase().contains("network") -> "Sin conexión a internet"

            msg.contains("TOO_MANY_REQUESTS") -> "Demasiados intentos. Intenta más tarde"

            // Google devuelve este error cuando la app está en modo Testing
            // y el correo no está en la lista de usuarios de prueba
            msg.contains("incorrect, malformed") ||
            msg.contains("INVALID_IDP_RESPONSE") ||
            msg.lowercase().contains("invalid_grant") ->
                "Acceso denegado por Google. Ve a console.cloud.google.com → tu proyecto → APIs → " +
                "Pantalla de consentimiento OAuth → agrega tu correo como usuario de prueba o publica la app."

            else -> "Error: $msg"
        }
    }
}
