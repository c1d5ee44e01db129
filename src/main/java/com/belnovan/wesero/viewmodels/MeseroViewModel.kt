/*
 * Backs the staff screens: it lists staff from the app repository, validates six-digit login codes
 * for waiters and supervisors, creates staff with a pre-drawn code, and handles supervisor
 * passwords. Each operation checks its input synchronously, then launches a coroutine in
 * viewModelScope that publishes its outcome through a private MutableStateFlow exposed read-only.
 * Most calls that reach the backend first await asegurarAuthAntes and are bounded by withTimeout,
 * so a slow server surfaces as a result state rather than a hang. One-shot values such as the
 * scanned QR code or a regenerated password stay set until the UI calls the matching consumir or
 * reset method.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.RolPersonal
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

/**
 * The Application must be a RestauranteApp, since the constructor casts it to reach the shared
 * repository.
 */
class MeseroViewModel(app: Application) : AndroidViewModel(app) {

    private val repositorio = (app as RestauranteApp).repositorio

    /**
     * Keeps the repository stream alive for five seconds after the last collector leaves and
     * starts as an empty list, so reads of meseros.value before any collection see no staff.
     */
    val meseros = repositorio.todosMeseros.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList()
    )

    private val _resultadoLogin = MutableStateFlow<ResultadoLogin>(ResultadoLogin.Esperando)
    val resultadoLogin: StateFlow<ResultadoLogin> = _resultadoLogin.asStateFlow()

    private val _validandoLogin = MutableStateFlow(false)
    val validandoLogin: StateFlow<Boolean> = _validandoLogin.asStateFlow()

    private val _resultadoCreacion = MutableStateFlow<ResultadoCreacion>(ResultadoCreacion.Inactivo)
    val resultadoCreacion: StateFlow<ResultadoCreacion> = _resultadoCreacion.asStateFlow()

    /**
     * Drawn once at construction so the creation form can show a code before saving; crearPersonal
     * may replace it if the code is already taken.
     */
    private val _codigoGenerado = MutableStateFlow(generarCodigo())
    val codigoGenerado: StateFlow<String> = _codigoGenerado.asStateFlow()

    private val _guardando = MutableStateFlow(false)
    val guardando: StateFlow<Boolean> = _guardando.asStateFlow()

    private val _codigoQrSupervisor = MutableStateFlow<String?>(null)
    val codigoQrSupervisor: StateFlow<String?> = _codigoQrSupervisor.asStateFlow()

    private val _contrasenaRegenerada = MutableStateFlow<ContrasenaSupervisorRegenerada?>(null)
    val contrasenaSupervisorRegenerada: StateFlow<ContrasenaSupervisorRegenerada?> =
        _contrasenaRegenerada.asStateFlow()

    private val _resultadoCambioContrasena =
        MutableStateFlow<ResultadoCambioContrasenaSupervisor>(ResultadoCambioContrasenaSupervisor.Inactivo)
    val resultadoCambioContrasenaSupervisor: StateFlow<ResultadoCambioContrasenaSupervisor> =
        _resultadoCambioContrasena.asStateFlow()

    fun resetResultadoCambioContrasenaSupervisor() {
        _resultadoCambioContrasena.value = ResultadoCambioContrasenaSupervisor.Inactivo
    }

    fun cambiarContrasenaSupervisorPropio(
        supervisorId: String,
        contrasenaActual: String,
        contrasenaNueva: String,
        confirmacion: String
    ) {
        // Length and confirmation checks run before any coroutine starts, so these errors appear
        // without a Guardando state.
        if (contrasenaNueva.length < 4) {
            _resultadoCambioContrasena.value =
                ResultadoCambioContrasenaSupervisor.Error("La nueva contraseña debe tener al menos 4 caracteres.")
            return
        }
        if (contrasenaNueva != confirmacion) {
            _resultadoCambioContrasena.value =
                ResultadoCambioContrasenaSupervisor.Error("La confirmación no coincide con la nueva contraseña.")
            return
        }
        viewModelScope.launch {
            _resultadoCambioContrasena.value = ResultadoCambioContrasenaSupervisor.Guardando
            try {
                asegurarAuthAntes()
                // Takes the first emission of the repository stream instead of meseros.value, so
                // the lookup works even when no one is collecting the cached list.
                val supervisor = repositorio.todosMeseros.first().find { it.id == supervisorId }
                if (supervisor == null || supervisor.rol != RolPersonal.SUPERVISOR) {
                    _resultadoCambioContrasena.value =
                        ResultadoCambioContrasenaSupervisor.Error("No se encontró el supervisor.")
                    return@launch
                }
                // The current password must match the stored one exactly; only then is a copy with
                // the new password written.
                if (supervisor.contrasenaSupervisor != contrasenaActual) {
                    _resultadoCambioContrasena.value =
                        ResultadoCambioContrasenaSupervisor.Error("La contraseña provisional no es correcta.")
                    return@launch
                }
                withTimeout(15_000L) {
                    repositorio.actualizarMesero(
                        supervisor.copy(contrasenaSupervisor = contrasenaNueva)
                    )
                }
                _resultadoCambioContrasena.value = ResultadoCambioContrasenaSupervisor.Exitoso
            } catch (_: TimeoutCancellationException) {
                _resultadoCambioContrasena.value =
                    ResultadoCambioContrasenaSupervisor.Error("Sin respuesta del servidor. Verifica tu conexión.")
            } catch (e: Exception) {
                _resultadoCambioContrasena.value =
                    ResultadoCambioContrasenaSupervisor.Error(e.message ?: "Error al guardar la contraseña.")
            }
        }
    }

    fun registrarCodigoSupervisorDesdeQr(codigo: String) {
        // Only six-digit numeric strings are kept; anything else a scanner delivers is dropped
        // without changing the current value.
        if (codigo.length == 6 && esCodigoDeSeisDigitos(codigo)) {
            _codigoQrSupervisor.value = codigo
        }
    }

    fun consumirCodigoQrSupervisor() {
        _codigoQrSupervisor.value = null
    }

    fun consumirContrasenaRegenerada() {
        _contrasenaRegenerada.value = null
    }

    fun regenerarContrasenaSupervisor(mesero: Mesero) {
        // Non-supervisors are ignored; on any failure the exception is swallowed and
        // contrasenaSupervisorRegenerada keeps its previous value.
        if (mesero.rol != RolPersonal.SUPERVISOR) return
        viewModelScope.launch {
            try {
                asegurarAuthAntes()
                val nueva = generarContrasenaSupervisor()
                withTimeout(15_000L) {
                    repositorio.actualizarMesero(mesero.copy(contrasenaSupervisor = nueva))
                }
                _contrasenaRegenerada.value = ContrasenaSupervisorRegenerada(mesero.nombre, nueva)
            } catch (_: Exception) {
            }
        }
    }

    fun regenerarCodigo() {
        _codigoGenerado.value = generarCodigo()
    }

    fun validarLoginMesero(codigo: String) {
        validarLoginPorRol(codigo, RolPersonal.MESERO)
    }

    /**
     * Rejects malformed codes or a blank password immediately, and ignores the call while another
     * validation is still running.
     */
    fun validarLoginSupervisor(codigo: String, contrasena: String) {
        if (codigo.length != 6 || !esCodigoDeSeisDigitos(codigo) || contrasena.isBlank()) {
            _resultadoLogin.value = ResultadoLogin.CodigoInvalido
            return
        }
        if (_validandoLogin.value) return
        viewModelScope.launch {
            _validandoLogin.value = true
            try {
                asegurarAuthAntes()
                val mesero = withTimeout(12_000L) {
                    repositorio.buscarMeseroPorCodigo(codigo)
                }
                // The role is checked before activity here, so a waiter's code always yields
                // CodigoInvalido; a supervisor with no stored password gets
                // SupervisorSinContrasena rather than a password mismatch.
                _resultadoLogin.value = when {
                    mesero == null -> ResultadoLogin.CodigoInvalido
                    mesero.rol != RolPersonal.SUPERVISOR -> ResultadoLogin.CodigoInvalido
                    !mesero.activo -> ResultadoLogin.Inactivo
                    mesero.contrasenaSupervisor.isBlank() -> ResultadoLogin.SupervisorSinContrasena
                    mesero.contrasenaSupervisor != contrasena -> ResultadoLogin.ContrasenaInvalida
                    else -> ResultadoLogin.Exitoso(mesero)
                }
            } catch (_: TimeoutCancellationException) {
                _resultadoLogin.value = ResultadoLogin.ErrorConexion
            } catch (e: Exception) {
                // Errors from the anonymous sign-in whose message contains operation-not-allowed
                // are reported separately; every other failure counts as a connection error.
                val mensaje = e.message?.lowercase().orEmpty()
                _resultadoLogin.value = when {
                    mensaje.contains("operation-not-allowed") -> ResultadoLogin.AuthAnonimaNoHabilitada
                    else -> ResultadoLogin.ErrorConexion
                }
            } finally {
                // Cleared in finally so a timeout or exception never leaves the login button
                // locked.
                _validandoLogin.value = false
            }
        }
    }

    /**
     * Supervisors are turned away here because their login also needs a password and goes through
     * validarLoginSupervisor.
     */
    fun validarLoginPorRol(codigo: String, rolRequerido: RolPersonal) {
        if (rolRequerido == RolPersonal.SUPERVISOR) {
            _resultadoLogin.value = ResultadoLogin.CodigoInvalido
            return
        }
        if (codigo.length != 6 || !codigo.all { it.isDigit() }) {
            _resultadoLogin.value = ResultadoLogin.CodigoInvalido
            return
        }
        if (_validandoLogin.value) return

        viewModelScope.launch {
            _validandoLogin.value = true
            try {
                asegurarAuthAntes()
                val mesero = withTimeout(12_000L) {
                    repositorio.buscarMeseroPorCodigo(codigo)
                }
                // Here activity is checked before the role, so an inactive supervisor entering a
                // code on the waiter screen sees Inactivo, while an active one sees
                // CodigoInvalido.
                _resultadoLogin.value = when {
                    mesero == null -> ResultadoLogin.CodigoInvalido
                    !mesero.activo -> ResultadoLogin.Inactivo
                    mesero.rol != rolRequerido -> ResultadoLogin.CodigoInvalido
                    else -> ResultadoLogin.Exitoso(mesero)
                }
            } catch (_: TimeoutCancellationException) {
                _resultadoLogin.value = ResultadoLogin.ErrorConexion
            } catch (e: Exception) {
                val mensaje = e.message?.lowercase().orEmpty()
                _resultadoLogin.value = when {
                    mensaje.contains("operation-not-allowed") -> ResultadoLogin.AuthAnonimaNoHabilitada
                    else -> ResultadoLogin.ErrorConexion
                }
            } finally {
                _validandoLogin.value = false
            }
        }
    }

    /**
     * Blank names and a non-admin creating a supervisor are rejected before saving; a second call
     * while one save is in progress is ignored.
     */
    fun crearPersonal(nombre: String, rol: RolPersonal, creadorEsAdmin: Boolean) {
        if (nombre.isBlank()) {
            _resultadoCreacion.value = ResultadoCreacion.NombreVacio
            return
        }
        if (!creadorEsAdmin && rol == RolPersonal.SUPERVISOR) {
            _resultadoCreacion.value = ResultadoCreacion.Error("Solo el administrador puede dar de alta a un supervisor.")
            return
        }
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            try {
                // The fifteen-second limit covers the uniqueness checks and the insert together.
                withTimeout(15_000L) {
                    var codigo = _codigoGenerado.value
                    var intentos = 0
                    // If the pre-drawn code already exists, at most ten replacement codes are
                    // drawn, each checked again against the repository.
                    while (repositorio.codigoExiste(codigo) && intentos < 10) {
                        codigo = generarCodigo()
                        intentos++
                    }
                    // Publishes the code that will actually be stored, so the form shows it even
                    // if it differs from the one first displayed.
                    _codigoGenerado.value = codigo
                    // Only supervisors get a generated password; other roles are stored with an
                    // empty string, which ifBlank turns into null in the result.
                    val contrasena = if (rol == RolPersonal.SUPERVISOR) {
                        generarContrasenaSupervisor()
                    } else {
                        ""
                    }
                    repositorio.agregarMesero(
                        Mesero(
                            nombre = nombre.trim(),
                            codigo = codigo,
                            rol = rol,
                            contrasenaSupervisor = contrasena
                        )
                    )
                    _resultadoCreacion.value = ResultadoCreacion.Exitoso(
                        codigo,
                        contrasenaSupervisor = contrasena.ifBlank { null }
                    )
                    // A fresh code is drawn only after a successful insert, ready for the next
                    // person; on failure the current code stays on screen.
                    _codigoGenerado.value = generarCodigo()
                }
            } catch (_: TimeoutCancellationException) {
                _resultadoCreacion.value = ResultadoCreacion.Error(
                    "Sin respuesta del servidor. Verifica tu conexión a internet."
                )
            } catch (e: Exception) {
                _resultadoCreacion.value = ResultadoCreacion.Error(e.message ?: "Error al guardar")
            } finally {
                _guardando.value = false
            }
        }
    }

    fun desactivarMesero(id: String) {
        // Looks the person up in the cached list, so if meseros has not been collected yet and is
        // still empty, the call returns without writing.
        val mesero = meseros.value.find { it.id == id } ?: return
        // Failures are swallowed; the UI learns of the change only through the repository stream
        // behind meseros.
        viewModelScope.launch { try { repositorio.actualizarMesero(mesero.copy(activo = false)) } catch (_: Exception) {} }
    }

    fun reactivarMesero(mesero: Mesero) {
        viewModelScope.launch { try { repositorio.actualizarMesero(mesero.copy(activo = true)) } catch (_: Exception) {} }
    }

    fun eliminarMesero(mesero: Mesero) {
        viewModelScope.launch { try { repositorio.eliminarMesero(mesero) } catch (_: Exception) {} }
    }

    fun resetearResultadoCreacion() { _resultadoCreacion.value = ResultadoCreacion.Inactivo }
    fun resetearResultadoLogin() { _resultadoLogin.value = ResultadoLogin.Esperando }

    /**
     * nextInt excludes its upper bound, so values run from 100000 to 999998 and always have six
     * digits with no leading zero.
     */
    private fun generarCodigo(): String {
        // Genera un código de 6 dígitos numérico (legible)
        return SecureRandom().asKotlinRandom().nextInt(100_000, 999_999).toString()
    }

    private fun esCodigoDeSeisDigitos(codigo: String): Boolean =
        codigo.length == 6 && codigo.all { it.isDigit() }

    /**
     * Ten characters drawn with SecureRandom from an alphabet that leaves out easily confused
     * characters such as 0, 1, I, O and l.
     */
    private fun generarContrasenaSupervisor(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789abcdefghjkmnpqrstuvwxyz"
        val aleatorio = SecureRandom()
        return (1..10).map { chars[aleatorio.nextInt(chars.length)] }.joinToString("")
    }

    /**
     * Returns at once if a user is signed in; otherwise it polls every 150 ms for up to six
     * seconds (about forty checks) so a session being restored can appear, and only then signs in
     * anonymously. Sign-in errors propagate to the caller's catch blocks.
     */
    private suspend fun asegurarAuthAntes() {
        val auth = Firebase.auth
        if (auth.currentUser != null) return
        val limite = System.currentTimeMillis() + 6_000L
        while (auth.currentUser == null && System.currentTimeMillis() < limite) {
            delay(150)
        }
        if (auth.currentUser != null) return
        auth.signInAnonymously().await()
    }
}
