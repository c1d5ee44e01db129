/*
 * Backs a restaurant settings screen: repository values (logo, payment QR, name, extra categories,
 * CLABE) are exposed as StateFlows that stay collected for five seconds after the last subscriber
 * leaves. Each save or upload runs in viewModelScope, sets its own EstadoSubida flow to Subiendo,
 * signs in anonymously if no Firebase user exists, performs the write, then ends in Exitoso or
 * Error with a readable message. The matching reset function returns that flow to Idle. Image
 * uploads stream a picked Uri into Firebase Storage and store the download URL in the repository,
 * which flows back through logoUrl or qrPagoUrl via the local image cache. Deleting and renaming
 * categories share one busy flag and one toast flow that the UI clears after showing it.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.CATEGORIAS_PREDEFINIDAS
import com.belnovan.wesero.data.RestauranteImagenesCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ConfigViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be RestauranteApp; any other Application makes
     * construction throw ClassCastException.
     */
    private val repositorio = (app as RestauranteApp).repositorio

    private val restauranteApp: RestauranteApp
        get() = getApplication()

    /**
     * Starts as null, then for each distinct remote URL emits the cached local image first and the
     * synchronized one after it.
     */
    val logoUrl: StateFlow<String?> =
        flowImagenEnCache(repositorio.logoUrl, RestauranteImagenesCache.Tipo.LOGO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Each editable setting has its own EstadoSubida flow, so one failing save does not change the
     * status shown for the others.
     */
    private val _estadoLogo = MutableStateFlow<EstadoSubida>(EstadoSubida.Idle)
    val estadoLogo: StateFlow<EstadoSubida> = _estadoLogo.asStateFlow()

    val qrPagoUrl: StateFlow<String?> =
        flowImagenEnCache(repositorio.qrPagoUrl, RestauranteImagenesCache.Tipo.QR_PAGO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _estadoQrPago = MutableStateFlow<EstadoSubida>(EstadoSubida.Idle)
    val estadoQrPago: StateFlow<EstadoSubida> = _estadoQrPago.asStateFlow()

    val nombreRestaurante: StateFlow<String?> = repositorio.nombreRestaurante
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _estadoNombreRestaurante = MutableStateFlow<EstadoSubida>(EstadoSubida.Idle)
    val estadoNombreRestaurante: StateFlow<EstadoSubida> = _estadoNombreRestaurante.asStateFlow()

    val categoriasAdicionales: StateFlow<List<String>> = repositorio.categoriasAdicionales
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val clabeInterbancaria: StateFlow<String?> = repositorio.clabeInterbancaria
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _estadoClabe = MutableStateFlow<EstadoSubida>(EstadoSubida.Idle)
    val estadoClabe: StateFlow<EstadoSubida> = _estadoClabe.asStateFlow()

    private val _procesandoCategorias = MutableStateFlow(false)
    val procesandoCategorias: StateFlow<Boolean> = _procesandoCategorias.asStateFlow()

    /**
     * Holds the latest catalog message with true for errors and false for success; it stays set
     * until limpiarToastCatalogoCategorias replaces it with null.
     */
    private val _toastCatalogoCategorias = MutableStateFlow<ToastCatalogoCategorias?>(null)
    val toastCatalogoCategorias: StateFlow<ToastCatalogoCategorias?> =
        _toastCatalogoCategorias.asStateFlow()

    fun subirQrPago(uri: Uri) {
        viewModelScope.launch {
            _estadoQrPago.value = EstadoSubida.Subiendo
            try {
                ensureAuth()
                // The fixed object name means every QR upload overwrites the same object under
                // platillos/.
                val nombre = "qr_pago.jpg"
                val inputStream =
                    getApplication<Application>().contentResolver.openInputStream(uri)
                        ?: throw Exception("No se puede leer el archivo seleccionado")
                val ref = Firebase.storage.reference.child("platillos/$nombre")
                // use closes the stream whether or not putStream fails.
                inputStream.use { ref.putStream(it).await() }
                // The URL is requested only after the upload has completed, and the repository is
                // updated only if both steps succeed.
                val downloadUrl = ref.downloadUrl.await().toString()
                repositorio.setQrPagoUrl(downloadUrl)
                _estadoQrPago.value = EstadoSubida.Exitoso
            } catch (e: Exception) {
                _estadoQrPago.value = EstadoSubida.Error(mensajeAmigable(e))
            }
        }
    }

    fun resetEstadoQrPago() { _estadoQrPago.value = EstadoSubida.Idle }

    fun guardarNombreRestaurante(texto: String) {
        viewModelScope.launch {
            _estadoNombreRestaurante.value = EstadoSubida.Subiendo
            try {
                ensureAuth()
                val limpio = texto.trim()
                repositorio.setNombreRestaurante(limpio)
                // Preferences are written only after the repository call returns; if it throws,
                // the local copy keeps its old value.
                getApplication<RestauranteApp>().preferences.nombreRestaurante = limpio
                _estadoNombreRestaurante.value = EstadoSubida.Exitoso
            } catch (e: Exception) {
                _estadoNombreRestaurante.value = EstadoSubida.Error(mensajeAmigableNombre(e))
            }
        }
    }

    fun resetEstadoNombreRestaurante() {
        _estadoNombreRestaurante.value = EstadoSubida.Idle
    }

    /**
     * Silently skips blank names and names already present, case-insensitively, among the
     * predefined or current extra categories; there is no auth step, no busy flag and no toast,
     * and failures are dropped without changing any state.
     */
    fun agregarCategoriaAlMenu(nombre: String) {
        viewModelScope.launch {
            try {
                val clean = nombre.trim()
                if (clean.isBlank()) return@launch
                if (CATEGORIAS_PREDEFINIDAS.any { it.equals(clean, true) }) return@launch
                // Compares against the current StateFlow value, which is the emptyList initial
                // value until the repository flow has emitted.
                if (categoriasAdicionales.value.any { it.equals(clean, true) }) return@launch
                repositorio.agregarCategoriaAdicional(clean)
            } catch (_: Exception) { }
        }
    }

    fun eliminarCategoriaDelCatalogo(nombre: String) {
        viewModelScope.launch {
            _procesandoCategorias.value = true
            try {
                ensureAuth()
                repositorio.eliminarCategoriaAdicional(nombre)
                _toastCatalogoCategorias.value =
                    ToastCatalogoCategorias("Categoría quitada del catálogo.", false)
            } catch (e: Exception) {
                _toastCatalogoCategorias.value =
                    ToastCatalogoCategorias(e.message ?: "No se pudo eliminar.", true)
            }
            // Cleared after either branch, so the busy flag only drops once the toast has been
            // set.
            _procesandoCategorias.value = false
        }
    }

    /**
     * Validation runs before any network work and reports problems through the toast; the busy
     * flag and auth are only used once the new name passes.
     */
    fun renombrarCategoriaDelCatalogo(antiguo: String, nuevo: String) {
        viewModelScope.launch {
            val nuevoLimpio = nuevo.trim()
            val antiguoLimpio = antiguo.trim()
            if (nuevoLimpio.isBlank()) {
                _toastCatalogoCategorias.value =
                    ToastCatalogoCategorias("Escribe un nombre válido.", true)
                return@launch
            }
            if (CATEGORIAS_PREDEFINIDAS.any { it.equals(nuevoLimpio, true) }) {
                _toastCatalogoCategorias.value =
                    ToastCatalogoCategorias(
                        "Ese nombre está reservado para una categoría estándar.",
                        true,
                    )
                return@launch
            }
            // The old name is excluded so a case-only change is allowed: renaming "Postres" to
            // "postres " trims to "postres", finds no other match, and proceeds.
            val existentes = categoriasAdicionales.value.filterNot {
                it.equals(antiguoLimpio, true)
            }
            if (existentes.any { it.equals(nuevoLimpio, true) }) {
                _toastCatalogoCategorias.value =
                    ToastCatalogoCategorias("Ya existe otra categoría con ese nombre.", true)
                return@launch
            }
            _procesandoCategorias.value = true
            try {
                ensureAuth()
                repositorio.renombrarCategoriaEnRestaurante(antiguoLimpio, nuevoLimpio)
                _toastCatalogoCategorias.value =
                    ToastCatalogoCategorias(
                        "Categoría actualizada en platillos y menús digitales.",
                        false,
                    )
            } catch (e: Exception) {
                _toastCatalogoCategorias.value =
                    ToastCatalogoCategorias(e.message ?: "No se pudo renombrar.", true)
            }
            _procesandoCategorias.value = false
        }
    }

    fun guardarClabeInterbancaria(texto: String) {
        viewModelScope.launch {
            _estadoClabe.value = EstadoSubida.Subiendo
            try {
                ensureAuth()
                // The text is passed on as given, without the trimming applied to the restaurant
                // name.
                repositorio.setClabeInterbancaria(texto)
                _estadoClabe.value = EstadoSubida.Exitoso
            } catch (e: Exception) {
                _estadoClabe.value = EstadoSubida.Error(mensajeAmigable(e))
            }
        }
    }

    fun resetEstadoClabe() { _estadoClabe.value = EstadoSubida.Idle }

    fun limpiarToastCatalogoCategorias() {
        _toastCatalogoCategorias.value = null
    }

    /**
     * Signs in anonymously only when there is no current user; a sign-in failure throws into the
     * caller's catch and becomes that action's Error state.
     */
    private suspend fun ensureAuth() {
        val auth = Firebase.auth
        if (auth.currentUser == null) auth.signInAnonymously().await()
    }

    /**
     * Same sequence as subirQrPago, with its own object name, repository setter and status flow.
     */
    fun subirLogo(uri: Uri) {
        viewModelScope.launch {
            _estadoLogo.value = EstadoSubida.Subiendo
            try {
                ensureAuth()
                val nombre = "logo_restaurante.jpg"
                val inputStream =
                    getApplication<Application>().contentResolver.openInputStream(uri)
                        ?: throw Exception("No se puede leer el archivo seleccionado")
                val ref = Firebase.storage.reference.child("platillos/$nombre")
                inputStream.use { ref.putStream(it).await() }
                val downloadUrl = ref.downloadUrl.await().toString()
                repositorio.setLogoUrl(downloadUrl)
                _estadoLogo.value = EstadoSubida.Exitoso
            } catch (e: Exception) {
                _estadoLogo.value = EstadoSubida.Error(mensajeAmigable(e))
            }
        }
    }

    /**
     * Resets only the logo status; the QR, name and CLABE flows have their own reset functions.
     */
    fun resetEstado() { _estadoLogo.value = EstadoSubida.Idle }

    /** Emite primero la imagen en caché local y después la sincronizada con la URL remota. */
    private fun flowImagenEnCache(
        remoto: Flow<String?>,
        tipo: RestauranteImagenesCache.Tipo,
    ): Flow<String?> =
        remoto
            .distinctUntilChanged()
            .flatMapLatest { remote ->
                channelFlow {
                    // flatMapLatest cancels this block when a newer URL arrives, so a slow
                    // sincronizar for an old URL never emits after the new one;
                    // distinctUntilChanged keeps a repeated URL from starting it again.
                    val cache = restauranteApp.imagenesCache
                    // A null or blank URL removes the cached image for this type and emits null,
                    // so the screen shows no image.
                    if (remote.isNullOrBlank()) {
                        cache.limpiarTipo(tipo)
                        send(null)
                        return@channelFlow
                    }
                    send(cache.modeloPreferidoInmediato(remote, tipo))
                    send(cache.sincronizar(remote, tipo))
                }
            }

    /**
     * Matches lowercase substrings of the message in order, and the first hit wins: "User does not
     * have permission" gives the permissions text. A null message becomes empty and falls to the
     * generic text. guardarClabeInterbancaria uses it too.
     */
    private fun mensajeAmigable(e: Exception): String {
        val msg = e.message ?: ""
        return when {
            "not authorized" in msg.lowercase() || "permission" in msg.lowercase() ->
                "Sin permisos de escritura. Verifica las reglas de Firebase Storage."
            "does not exist" in msg.lowercase() ->
                "No se pudo guardar la imagen. Verifica las reglas de Firebase Storage."
            "network" in msg.lowercase() ->
                "Sin conexión a internet"
            else -> "Error al subir imagen: $msg"
        }
    }

    /**
     * Same matching as mensajeAmigable, with wording for the name save; a message with both
     * "network" and "permission" gives the permission text because that branch is checked first.
     */
    private fun mensajeAmigableNombre(e: Exception): String {
        val msg = e.message ?: ""
        return when {
            "permission" in msg.lowercase() || "not authorized" in msg.lowercase() ->
                "Sin permiso para guardar. Inicia sesión como administrador."
            "network" in msg.lowercase() ->
                "Sin conexión a internet"
            else -> "No se pudo guardar el nombre: $msg"
        }
    }
}
