/*
 * Backs the kitchen tablet screen. It exposes repository flows (whether the kitchen is enabled,
 * its active orders and the shared access code) as StateFlows, and checks a login code against
 * either the shared code or an active staff member with the COCINA role. The three private login
 * flows form one cycle: validarCodigoCocina raises the busy flag, clears the error, then sets
 * success or an error. resetearLoginCocina clears success and error before another attempt.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.RestauranteRepository
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.RolPersonal
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class CocinaViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the process Application to be RestauranteApp; any other class throws
     * ClassCastException at construction.
     */
    private val repositorio = (app as RestauranteApp).repositorio

    // ── Estados de sesión ─────────────────────────────
    val habilitada = repositorio.cocinaHabilitada.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * WhileSubscribed(5000) keeps the repository flow collected for 5 seconds after the last
     * subscriber leaves. Each of these StateFlows shows its initial value until the repository
     * emits.
     */
    val pedidosPendientes = repositorio.pedidosCocinaActivos.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val codigoAcceso = repositorio.codigoAccesoCocina.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // ── Estado de login del tablet ────────────────────
    private val _validandoLogin = MutableStateFlow(false)
    val validandoLogin = _validandoLogin.asStateFlow()

    private val _errorLogin = MutableStateFlow<String?>(null)
    val errorLogin = _errorLogin.asStateFlow()

    private val _loginExitoso = MutableStateFlow(false)
    val loginExitoso = _loginExitoso.asStateFlow()

    fun resetearLoginCocina() {
        _loginExitoso.value = false
        _errorLogin.value   = null
    }

    fun validarCodigoCocina(codigo: String) {
        if (codigo.isBlank()) {
            _errorLogin.value = "Ingresa el código de acceso"
            return
        }
        _validandoLogin.value = true
        _errorLogin.value     = null

        viewModelScope.launch {
            try {
                // Asegurar que hay sesión anónima antes de consultar el repositorio.
                asegurarAuthAntes()

                val guardado = repositorio.getCodigoAccesoCocina()

                // Surrounding spaces and letter case are ignored on both sides, so " ab12 "
                // matches a stored "AB12". A null stored code falls through to the staff check.
                if (guardado != null && codigo.trim().uppercase() == guardado.trim().uppercase()) {
                    // ✓ Código de cocina compartido → entrar
                    _loginExitoso.value = true
                } else {
                    // Verificar si es código de mesero con rol COCINA.
                    // El código del mesero son 6 dígitos numéricos.
                    // Si no coincide ni con el código compartido ni con ninguno de mesero,
                    // mostrar mensaje amigable.
                    val codigoTrim = codigo.trim()
                    // Only exactly six digits trigger a repository lookup. "123456" is queried,
                    // while "12345" and "12a456" fail without one.
                    val esCodigoMesero = codigoTrim.length == 6 && codigoTrim.all { it.isDigit() }
                    if (esCodigoMesero) {
                        val mesero = repositorio.buscarMeseroPorCodigo(codigoTrim)
                        // A matching staff member who is inactive or has another role gets the
                        // same error as an unknown code.
                        if (mesero != null && mesero.activo && mesero.rol == RolPersonal.COCINA) {
                            _loginExitoso.value = true
                        } else {
                            _errorLogin.value = "Código incorrecto, verifica con el administrador"
                        }
                    } else {
                        _errorLogin.value = "Código incorrecto, verifica con el administrador"
                    }
                }
            } catch (e: Exception) {
                // A null message becomes an empty string, so it gets the connection message.
                val msg = e.message?.lowercase() ?: ""
                val esAuthBloqueado = msg.contains("operation-not-allowed")
                _errorLogin.value = if (esAuthBloqueado)
                    "⚠ Habilita \"Autenticación anónima\" en Firebase Console → Authentication → Sign-in method → Anonymous → Activar."
                else
                    "Sin respuesta del servidor. Verifica tu conexión"
            } finally {
                // Runs on success, on a caught error and on coroutine cancellation alike, so the
                // busy flag never stays raised.
                _validandoLogin.value = false
            }
        }
    }

    // ── Funciones del panel de cocina ─────────────────

    fun generarCodigo() {
        viewModelScope.launch {
            // The range is inclusive and starts at 100000, so the code always has six digits with
            // no leading zero.
            val codigo = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
            repositorio.guardarCodigoAccesoCocina(codigo)
        }
    }

    fun toggleCocina() {
        viewModelScope.launch {
            // Reads the cached value, which stays at its initial false until the flow has been
            // collected. A toggle before then writes true.
            repositorio.setCocinaHabilitada(!habilitada.value)
        }
    }

    fun marcarListo(pedido: PedidoCocina) {
        viewModelScope.launch {
            repositorio.marcarPedidoListo(pedido.id, pedido.meseroId, pedido.mesa)
        }
    }

    // ── Asegura sesión anónima, esperando hasta 6 s a que aparezca una existente ───────────────
    private suspend fun asegurarAuthAntes() {
        val auth = Firebase.auth
        if (auth.currentUser != null) return
        val inicio = System.currentTimeMillis()
        // Polls every 150 ms for up to 6000 ms, about 40 checks, for an existing session to appear
        // before signing in.
        while (auth.currentUser == null && System.currentTimeMillis() - inicio < 6_000L) {
            kotlinx.coroutines.delay(150)
        }
        if (auth.currentUser != null) return
        // await suspends until the sign-in task finishes. A failure throws into the caller's catch
        // block.
        auth.signInAnonymously().await()
    }
}
