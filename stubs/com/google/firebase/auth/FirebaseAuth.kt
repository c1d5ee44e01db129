// Stand-in for the Firebase Auth sign-in service: accounts and the signed-in user kept in memory
// (process-global); anonymous, email / password and Google-credential sign-in, with the error
// texts of the real service (stubs/, see README).
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.idAleatorio
import org.json.JSONObject

/**
 * Accounts and the signed-in user live only in memory for the life of the process, unlike Firebase
 * Auth, which keeps the signed-in user across app restarts; every call here returns a Task that is
 * already finished, not one completed later by the server.
 */
class FirebaseAuth private constructor() {

    private class Cuenta(val password: String?, val user: FirebaseUser)

    /** Accounts by lower-case email, or by "google:" + the Google account id. */
    private val cuentas = HashMap<String, Cuenta>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Returns the signed-in anonymous user if there is one, else a new one. */
    @Synchronized
    fun signInAnonymously(): Task<AuthResult> =
        entrar(currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(idAleatorio(28), null, null, true), false)

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = when {
        !FORMATO_EMAIL.matches(email) -> falla("ERROR_INVALID_EMAIL", "The email address is badly formatted. [ INVALID_EMAIL ]")
        password.length < 6 -> falla("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        email.lowercase() in cuentas -> falla("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        else -> {
            val cuenta = Cuenta(password, FirebaseUser(idAleatorio(28), email, null, false))
            cuentas[email.lowercase()] = cuenta
            entrar(cuenta.user, true)
        }
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val cuenta = cuentas[email.lowercase()]
        return when {
            !FORMATO_EMAIL.matches(email) -> falla("ERROR_INVALID_EMAIL", "The email address is badly formatted. [ INVALID_EMAIL ]")
            cuenta == null -> falla("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
            cuenta.password != password -> falla("ERROR_INVALID_CREDENTIAL", "An internal error has occurred. [ INVALID_LOGIN_CREDENTIALS ]")
            else -> entrar(cuenta.user, false)
        }
    }

    /** Google credential: the account is the token's `sub` (its email and name come from the token when it is a JWT). */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Unlike Firebase Auth, whose server checks the Google ID token, the payload is read here
        // with no check, and a token that is not a JWT becomes the account key itself.
        val token = credential.idToken.orEmpty()
        val datos = runCatching {
            JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }.getOrNull()
        val clave = "google:" + (datos?.optString("sub")?.ifEmpty { null } ?: token)
        val nueva = clave !in cuentas
        val cuenta = cuentas.getOrPut(clave) {
            Cuenta(null, FirebaseUser(idAleatorio(28), datos?.optString("email")?.ifEmpty { null }, datos?.optString("name")?.ifEmpty { null }, false))
        }
        return entrar(cuenta.user, nueva)
    }

    fun signOut() {
        currentUser = null
    }

    private fun entrar(user: FirebaseUser, nuevo: Boolean): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user, AdditionalUserInfo(nuevo)))
    }

    private fun falla(codigo: String, mensaje: String): Task<AuthResult> = Tasks.forException(FirebaseAuthException(codigo, mensaje))

    companion object {
        private val FORMATO_EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instancia = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instancia
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val isAnonymous: Boolean
)

class AuthResult internal constructor(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)

open class AuthCredential internal constructor(internal val idToken: String?)

class GoogleAuthProvider private constructor() {
    companion object {
        @JvmStatic
        fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
    }
}

class FirebaseAuthException(val errorCode: String, detailMessage: String) : FirebaseException(detailMessage)
