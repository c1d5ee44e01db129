package com.belnovan.wesero.viewmodels

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.RestauranteRepository
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.utils.ImageUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// ── ViewModel ─────────────────────────────────────────────────────────────────

class PlatilloViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The app's Application must be a RestauranteApp, or this cast throws when the ViewModel is
     * constructed.
     */
    private val repositorio: RestauranteRepository =
        (app as RestauranteApp).repositorio

    // ── Estado del catálogo ───────────────────────────────────────────────────

    /**
     * Flujo del catálogo de platillos.
     *
     * Se alimenta del [RestauranteRepository.todosPlatillos] y se mantiene activo
     * mientras haya suscriptores, más 5 segundos tras el último
     * ([SharingStarted.WhileSubscribed]).
     */
    val platillos: StateFlow<List<Platillo>> = repositorio.todosPlatillos
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Estado del formulario ─────────────────────────────────────────────────

    /** Estado interno mutable del formulario de alta/edición. */
    private val _form = MutableStateFlow(FormPlatillo())

    /** Imagen del platillo guardado que se está editando; se borra de Storage solo al guardar otra. */
    private var imagenGuardada: String? = null

    /**
     * Estado actual del formulario como flujo de solo lectura.
     */
    val form: StateFlow<FormPlatillo> = _form.asStateFlow()

    // ── Estado de la operación ────────────────────────────────────────────────

    /** Resultado de la última operación [guardar] o de la subida de imagen. */
    private val _resultado = MutableStateFlow<ResultadoPlatillo>(ResultadoPlatillo.Inactivo)

    /**
     * Resultado de la última operación de guardar o de la subida de imagen.
     *
     * Se resetea a [ResultadoPlatillo.Inactivo] llamando a [resetearResultado]
     * tras procesar el resultado en la UI.
     */
    val resultado: StateFlow<ResultadoPlatillo> = _resultado.asStateFlow()

    /** Si hay una imagen subiéndose actualmente a Firebase Storage. */
    private val _cargandoImagen = MutableStateFlow(false)
    val cargandoImagen: StateFlow<Boolean> = _cargandoImagen.asStateFlow()

    // ── Gestión del formulario ────────────────────────────────────────────────

    /**
     * Reemplaza el estado del formulario completo.
     *
     * @param nuevo Nuevo estado completo del formulario.
     */
    fun actualizarForm(nuevo: FormPlatillo) {
        // Replaces the whole state. Any field not set in nuevo takes that value as given.
        _form.value = nuevo
    }

    /**
     * Carga los datos de un [Platillo] existente en el formulario para edición.
     *
     * Transfiere nombre, descripción, precio, categoría, ícono e imagen
     * del objeto [Platillo] recibido al [FormPlatillo] interno.
     *
     * @param platillo El platillo que se va a editar.
     */
    fun cargarPlatilloParaEditar(platillo: Platillo) {
        // The price goes into the form as text, e.g. 10.0 becomes "10.0". guardar parses it back.
        // The id is not stored in the form, so the caller must pass it to guardar.
        imagenGuardada = platillo.imagenUri
        _form.value = FormPlatillo(
            nombre          = platillo.nombre,
            descripcion     = platillo.descripcion,
            precio          = platillo.precio.toString(),
            categoria       = platillo.categoria,
            tipoIcono       = platillo.tipoIcono,
            imagenUri       = platillo.imagenUri,
            disponible      = platillo.disponible,
            tamanos         = platillo.tamanos   // transfiere los tamaños existentes al formulario
        )
    }

    /**
     * Restablece el formulario a sus valores predeterminados.
     */
    fun resetearForm() {
        imagenGuardada = null
        _form.value = FormPlatillo()
    }

    // ── Operaciones con imagen ────────────────────────────────────────────────

    /**
     * Procesa una imagen seleccionada desde la galería o cámara.
     *
     * Flujo en 3 pasos:
     * 1. Sube la nueva imagen a Firebase Storage.
     * 2. Elimina de Storage la imagen anterior del formulario si aún no estaba guardada en el
     *    platillo (la guardada se elimina en [guardar]), para evitar archivos huérfanos.
     * 3. Actualiza [imagenUri][FormPlatillo.imagenUri] con la URL devuelta
     *    y [tipoIcono][FormPlatillo.tipoIcono] a `"custom"`.
     *
     * Si ocurre un error en cualquier paso, emite un [ResultadoPlatillo.Error]
     * y el formulario conserva sus valores anteriores.
     *
     * @param uri URI local de la imagen seleccionada (content:// o file://).
     */
    fun procesarImagenSeleccionada(uri: Uri) {
        viewModelScope.launch {
            _cargandoImagen.value = true
            try {
                val urlAnterior = _form.value.imagenUri
                // 1. Subir nueva imagen
                val urlNueva = ImageUtils.subirImagenAStorage(uri, getApplication())

                // 2. Eliminar imagen anterior de Storage. Picking a second image removes the one
                // uploaded for the first; the saved dish's image stays until guardar succeeds.
                if (urlAnterior != imagenGuardada) ImageUtils.eliminarImagenDeStorage(urlAnterior)

                // 3. Actualizar formulario con la URL de Storage
                _form.value = _form.value.copy(
                    imagenUri = urlNueva,
                    tipoIcono = "custom"
                )
            } catch (e: Exception) {
                // The form copy above runs only after a successful upload, so on failure imagenUri
                // and tipoIcono keep their earlier values.
                _resultado.value = ResultadoPlatillo.Error(
                    mensajeAmigable(e.message ?: "Error al subir la imagen")
                )
            } finally {
                // Runs on success, failure and cancellation, so the loading flag never stays on.
                _cargandoImagen.value = false
            }
        }
    }

    /**
     * Convierte los mensajes técnicos de Firebase Storage en mensajes
     * amigables para mostrar al usuario.
     */
    private fun mensajeAmigable(msg: String): String = when {
        // The first matching branch wins. A message containing both "permission" and "network" is
        // reported as a permissions problem.
        msg.lowercase().contains("not authorized") ||
                msg.lowercase().contains("permission")     ->
            "Sin permisos de escritura. Verifica las reglas de Firebase Storage."
        msg.lowercase().contains("does not exist")         ->
            "Error de Storage. Verifica las reglas en Firebase Console."
        msg.lowercase().contains("network")                ->
            "Sin conexión a internet."
        // Unlike the checks above, this match is case-sensitive.
        msg.contains("No se puede leer")                   ->
            "No se pudo acceder al archivo. Intenta seleccionarlo de nuevo."
        else                                               ->
            "Error al subir imagen: $msg"
    }

    // ── Operaciones de datos ──────────────────────────────────────────────────

    /**
     * Guarda el platillo actual del formulario a través del repositorio.
     *
     * Validaciones previas:
     * - El nombre no puede estar en blanco.
     * - El precio debe ser un número mayor a cero.
     *
     * Lógica de alta vs edición:
     * - [platilloExistenteId] vacío     → se crea un [Platillo] nuevo y se inserta.
     * - [platilloExistenteId] no vacío  → se construye el [Platillo] con ese ID y
     *   los valores del formulario, y se actualiza.
     *
     * El resultado se emite a [resultado] para que la UI muestre el feedback.
     *
     * @param platilloExistenteId ID del platillo existente para el modo edición; cadena vacía para el alta.
     */
    fun guardar(platilloExistenteId: String = "") {
        val f           = _form.value
        val nombre      = f.nombre.trim()
        // Accepts a decimal comma: "12,50" becomes "12.50" and parses as 12.5. Text that does not
        // parse gives null, which the check below rejects.
        val precio      = f.precio.replace(",", ".").toDoubleOrNull()

        // ── Validaciones ──────────────────────────────────────────────────────
        when {
            nombre.isBlank() -> {
                _resultado.value = ResultadoPlatillo.Error("El nombre no puede estar vacío.")
                return
            }
            precio == null || precio <= 0 -> {
                _resultado.value = ResultadoPlatillo.Error("Ingresa un precio válido mayor a 0.")
                return
            }
        }

        // Validation runs before the coroutine starts, so a rejected form reports its error at
        // once. The form snapshot f is taken before launch, so later edits do not change this
        // save.
        viewModelScope.launch {
            // imagenUri is kept only when tipoIcono is "custom". Choosing a built-in icon saves a
            // null image URL.
            val platillo = Platillo(
                id          = platilloExistenteId,
                nombre      = nombre,
                descripcion = f.descripcion.trim(),
                precio      = precio!!,
                categoria   = f.categoria.trim().ifBlank { "General" },
                disponible  = f.disponible,
                tipoIcono   = f.tipoIcono,
                imagenUri   = if (f.tipoIcono == "custom") f.imagenUri else null,
                tamanos     = f.tamanos
            )
            try {
                // An empty id means a new dish. This matches the default argument, so guardar()
                // with no argument always inserts.
                if (platilloExistenteId.isEmpty()) {
                    repositorio.agregarPlatillo(platillo)
                } else {
                    repositorio.actualizarPlatillo(platillo)
                }
                // The saved image is removed only once the dish points at the new one.
                if (f.imagenUri != imagenGuardada) ImageUtils.eliminarImagenDeStorage(imagenGuardada)
                // Exitoso is set only when the repository call returns without throwing.
                _resultado.value = ResultadoPlatillo.Exitoso
            } catch (e: Exception) {
                _resultado.value = ResultadoPlatillo.Error(e.message ?: "Error desconocido")
            }
        }
    }

    /**
     * Establece el indicador de disponibilidad de un platillo por su ID.
     *
     * @param id         ID del platillo a modificar.
     * @param disponible Nuevo valor de disponibilidad.
     */
    fun cambiarDisponibilidad(id: String, disponible: Boolean) {
        // No resultado is emitted for this change.
        viewModelScope.launch {
            repositorio.cambiarDisponibilidadPlatillo(id, disponible)
        }
    }

    /**
     * Elimina un platillo: borra su imagen de Storage, limpia su caché de
     * imágenes y lo elimina a través del repositorio.
     *
     * La operación es irreversible.
     *
     * @param platillo El objeto [Platillo] completo a eliminar.
     */
    fun eliminar(platillo: Platillo) {
        // The steps run in order: Storage image, then cache, then repository. There is no
        // try/catch, and no resultado is emitted for this operation.
        viewModelScope.launch {
            ImageUtils.eliminarImagenDeStorage(platillo.imagenUri)
            getApplication<RestauranteApp>()
                .platilloImagenesCache.limpiarPlatillo(platillo.id)
            repositorio.eliminarPlatillo(platillo)
        }
    }

    /**
     * Restablece [resultado] a [ResultadoPlatillo.Inactivo].
     *
     * Debe llamarse desde la UI tras procesar el resultado (mostrar el snackbar,
     * navegar hacia atrás, etc.).
     */
    fun resetearResultado() {
        // Clears Error as well as Exitoso. Without this call, the last outcome stays in resultado
        // for any new collector.
        _resultado.value = ResultadoPlatillo.Inactivo
    }
}
