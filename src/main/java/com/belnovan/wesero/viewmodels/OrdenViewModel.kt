/*
 * Runs a waiter's ordering session on top of the application's repository, which also supplies the
 * available dishes, the waiters, the payment account and the current waiter's kitchen
 * notifications. Dishes are gathered in a local cart keyed by dish and size, then written into an
 * open order by confirmarCarritoEnOrden. That call merges lines with the order's existing details
 * and, when the kitchen is enabled, sends a single kitchen order. Writes run on viewModelScope and
 * report back through flags (nuevaOrdenId, ordenCerrada) that the screen must reset itself.
 * setMeseroActual should be called first, because notifications and kitchen orders read the
 * current waiter.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.ItemCocina
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.NotificacionMesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.data.entidades.TamanoPlatillo
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OrdenViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException if the Application instance is not a RestauranteApp.
     */
    private val repositorio = (app as RestauranteApp).repositorio

    private val _meseroActual = MutableStateFlow<InfoMesero?>(null)
    val meseroActual: StateFlow<InfoMesero?> = _meseroActual.asStateFlow()

    /**
     * flatMapLatest cancels the previous waiter's notification flow each time _meseroActual
     * changes. A null waiter maps to emptyFlow, which emits nothing, so the list keeps its last
     * value. WhileSubscribed(5000) keeps the upstream alive for five seconds after the last
     * collector leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val notificacionesCocina: StateFlow<List<NotificacionMesero>> = _meseroActual
        .flatMapLatest { mesero -> mesero?.let { repositorio.notificacionesMesero(it.id) } ?: emptyFlow() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val platillosDisponibles: StateFlow<List<Platillo>> = repositorio.platillosDisponibles
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val todosMeseros: StateFlow<List<Mesero>> = repositorio.todosMeseros
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    // clabe del restaurante para cobrar por transferencia
    val clabeInterbancaria: StateFlow<String?> = repositorio.clabeInterbancaria
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // carrito: key = "platilloId[_tamanoNombre]" para diferenciar variantes de tamaño
    private val _carrito = MutableStateFlow<Map<String, ItemCarrito>>(emptyMap())
    val carrito: StateFlow<Map<String, ItemCarrito>> = _carrito.asStateFlow()

    // nota recién creada y su mesa
    private val _nuevaOrdenId = MutableStateFlow<String?>(null)
    val nuevaOrdenId: StateFlow<String?> = _nuevaOrdenId.asStateFlow()
    private val _nuevaOrdenMesa = MutableStateFlow("")
    val nuevaOrdenMesa: StateFlow<String> = _nuevaOrdenMesa.asStateFlow()
    /**
     * Shared state: abrirNuevaNota and setParaLlevarOrden write it, and confirmarCarritoEnOrden
     * reads it when building the kitchen order.
     */
    private val _paraLlevarOrden = MutableStateFlow(false)
    val paraLlevarOrden: StateFlow<Boolean> = _paraLlevarOrden.asStateFlow()

    // cuando se cierra una orden
    private val _ordenCerrada = MutableStateFlow(false)
    val ordenCerrada: StateFlow<Boolean> = _ordenCerrada.asStateFlow()

    fun setMeseroActual(id: String, nombre: String) {
        _meseroActual.value = InfoMesero(id, nombre)
    }

    // la nota que se está viendo decide si su pedido de cocina es para llevar
    fun setParaLlevarOrden(paraLlevar: Boolean) {
        _paraLlevarOrden.value = paraLlevar
    }

    fun marcarNotificacionLeida(id: String) {
        viewModelScope.launch { repositorio.marcarNotificacionLeida(id) }
    }

    // carrito

    fun ajustarCarrito(platillo: Platillo, delta: Int, tamano: TamanoPlatillo? = null) {
        // Keys separate sizes, e.g. dish id "p1" with size "Grande" gives "p1_Grande", and with no
        // size just "p1". cantidadEnCarritoConTamano must build keys the same way.
        val clave = if (tamano != null) "${platillo.id}_${tamano.nombre}" else platillo.id
        val mapa = _carrito.value.toMutableMap()
        // delta may be negative, e.g. a current quantity of 1 with delta -1 gives 0, which removes
        // the entry. Existing notes are carried over to the rebuilt item.
        val cantActual = (mapa[clave]?.cantidad ?: 0) + delta
        val notas = mapa[clave]?.notas ?: ""
        when {
            cantActual <= 0 -> mapa.remove(clave)
            else -> mapa[clave] = ItemCarrito(platillo, cantActual, tamano, notas)
        }
        // A new map is assigned rather than the old one mutated, so the StateFlow sees a changed
        // value and emits.
        _carrito.value = mapa
    }

    // actualiza la nota de un item del carrito por su clave
    fun actualizarNotasItemCarrito(claveCarrito: String, notas: String) {
        val mapa = _carrito.value.toMutableMap()
        // An unknown key is ignored, leaving the cart unchanged.
        val item = mapa[claveCarrito] ?: return
        mapa[claveCarrito] = item.copy(notas = notas)
        _carrito.value = mapa
    }

    fun limpiarCarrito() { _carrito.value = emptyMap() }

    /**
     * Recomputed on every read from the current cart and not observable by itself. For example, 2
     * × 45.0 plus 1 × 30.0 gives 120.0.
     */
    val totalCarrito: Double
        get() = _carrito.value.values.sumOf { it.precioEfectivo * it.cantidad }

    val itemsCarrito: Int
        get() = _carrito.value.values.sumOf { it.cantidad }

    /**
     * Adds up every size of the dish, e.g. 1 under "p1" plus 2 under "p1_Grande" gives 3.
     */
    fun cantidadEnCarrito(platilloId: String): Int =
        _carrito.value.values.filter { it.platillo.id == platilloId }.sumOf { it.cantidad }

    fun cantidadEnCarritoConTamano(platilloId: String, tamanoNombre: String?): Int {
        val clave = if (tamanoNombre != null) "${platilloId}_${tamanoNombre}" else platilloId
        return _carrito.value[clave]?.cantidad ?: 0
    }

    fun resetearNuevaOrdenId() { _nuevaOrdenId.value = null; _nuevaOrdenMesa.value = "" }
    fun resetearOrdenCerrada() { _ordenCerrada.value = false }

    //órdenes

    fun ordenesAbiertasPorMesero(meseroId: String): Flow<List<Orden>> =
        repositorio.ordenesAbiertasPorMesero(meseroId)

    fun detallesPorOrden(ordenId: String): Flow<List<DetalleOrden>> =
        repositorio.detallesPorOrden(ordenId)

    /** Abre una nota y la asocia al pedido para llevar indicado. */
    fun abrirNuevaNota(
        meseroId: String,
        mesa: String,
        personas: Int = 0,
        notas: String = "",
        paraLlevar: Boolean = false,
    ) {
        // The trimmed table is both saved and published, so the screen shows what was stored.
        val mesaReal = mesa.trim()
        // This is set immediately, not after the save. Later kitchen orders read it, and it stays
        // until the next abrirNuevaNota or setParaLlevarOrden call.
        _paraLlevarOrden.value = paraLlevar
        viewModelScope.launch {
            val orden = Orden(
                meseroId   = meseroId,
                mesa       = mesaReal,
                personas   = personas,
                notas      = notas.trim(),
                paraLlevar = paraLlevar,
            )
            // The table is published before the id, so a collector reacting to nuevaOrdenId
            // already finds the matching nuevaOrdenMesa.
            val newId = repositorio.abrirOrden(orden)
            _nuevaOrdenMesa.value = mesaReal
            _nuevaOrdenId.value   = newId
        }
    }

    /**
     * Agrega todos los items del carrito a una nota existente.
     * Si un platillo con el mismo producto y tamano ya existe en la nota,
     * incrementa su cantidad. Si no existe, crea un nuevo detalle.
     */
    fun confirmarCarritoEnOrden(ordenId: String, mesa: String = "") {
        // The cart is snapshotted before launching, so the items written are those present at the
        // time of the call.
        val items = _carrito.value.values.toList()
        if (items.isEmpty()) return
        viewModelScope.launch {
            val restauranteId = getApplication<RestauranteApp>()
                .preferences.restauranteId ?: ""
            // Details are read once, before any write. They are matched by dish id and size name,
            // with "no size" stored as an empty tamanoNombre.
            val detallesActuales = repositorio.detallesPorOrdenSync(ordenId)

            items.forEach { item ->
                val tamanoStr = item.tamano?.nombre ?: ""
                val existente = detallesActuales.find {
                    it.platilloId == item.platillo.id && it.tamanoNombre == tamanoStr
                }
                // A match keeps its original precioUnitario and only adds quantities, e.g. 2
                // already ordered plus 3 in the cart gives 5. Notes are joined with combinarNotas.
                if (existente != null) {
                    repositorio.actualizarDetalle(
                        existente.copy(
                            cantidad = existente.cantidad + item.cantidad,
                            notas = combinarNotas(existente.notas, item.notas),
                        )
                    )
                } else {
                    // New lines show the size in the name, e.g. "Tacos (Grande)", and store the
                    // item's precioEfectivo as the unit price.
                    val nombreFinal = if (tamanoStr.isBlank()) item.platillo.nombre
                        else "${item.platillo.nombre} ($tamanoStr)"
                    repositorio.agregarDetalle(
                        DetalleOrden(
                            ordenId      = ordenId,
                            platilloId   = item.platillo.id,
                            nombrePlatillo = nombreFinal,
                            cantidad     = item.cantidad,
                            precioUnitario = item.precioEfectivo,
                            notas        = item.notas.trim(),
                            restauranteId = restauranteId,
                            tamanoNombre = tamanoStr,
                        )
                    )
                }
            }

            // si la cocina esta activa crear pedido en cocina
            if (repositorio.isCocinaHabilitada()) {
                // Without a current waiter, the kitchen order gets empty waiter fields.
                val meseroId     = _meseroActual.value?.id ?: ""
                val meseroNombre = _meseroActual.value?.nombre ?: ""
                // todos los items se mezclan en un solo pedido de cocina
                val itemsCocina = items.map { item ->
                    val nombreFinal = item.tamano?.let { "${item.platillo.nombre} (${it.nombre})" }
                        ?: item.platillo.nombre
                    // Kitchen items carry only the quantities just added, not the merged totals
                    // stored in the order.
                    ItemCocina(
                        nombre   = nombreFinal,
                        cantidad = item.cantidad,
                        notas    = item.notas.trim(),
                    )
                }
                // The mesa parameter is sent untrimmed. paraLlevar comes from the shared flag, not
                // from the order record.
                repositorio.crearPedidoCocina(
                    PedidoCocina(
                        ordenId      = ordenId,
                        mesa         = mesa,
                        meseroId     = meseroId,
                        meseroNombre = meseroNombre,
                        items        = itemsCocina,
                        paraLlevar   = _paraLlevarOrden.value,
                    )
                )
            }
            // The cart is cleared only after every write. If a repository call throws, the
            // coroutine stops here and the cart is kept.
            limpiarCarrito()
        }
    }

    fun actualizarCantidadDetalle(detalle: DetalleOrden, nuevaCantidad: Int) {
        viewModelScope.launch {
            // Zero or negative quantities delete the detail instead of storing it.
            if (nuevaCantidad <= 0) repositorio.eliminarDetalle(detalle)
            else repositorio.actualizarDetalle(detalle.copy(cantidad = nuevaCantidad))
        }
    }

    fun eliminarDetalle(detalle: DetalleOrden) {
        viewModelScope.launch { repositorio.eliminarDetalle(detalle) }
    }

    /**
     * The note is stored as given, without the trimming that confirmarCarritoEnOrden applies.
     */
    fun actualizarNotaDetalle(detalle: DetalleOrden, nuevaNota: String) {
        viewModelScope.launch {
            repositorio.actualizarDetalle(detalle.copy(notas = nuevaNota))
        }
    }

    fun cerrarNota(ordenId: String, metodoPago: String) {
        viewModelScope.launch {
            repositorio.cerrarOrden(ordenId, metodoPago)
            // Set only after cerrarOrden returns, and it stays true until resetearOrdenCerrada is
            // called.
            _ordenCerrada.value = true
        }
    }

    fun reasignarCuentaAMesero(
        ordenId: String,
        meseroOrigenId: String,
        destino: Mesero,
        onResult: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            // Any Exception from the repository is reported as false, so onResult is called once
            // either way.
            val reasignada = try {
                repositorio.reasignarOrdenAMesero(
                    ordenId = ordenId,
                    meseroOrigenId = meseroOrigenId,
                    nuevoMeseroId = destino.id,
                    nuevoMeseroNombre = destino.nombre,
                )
            } catch (e: Exception) {
                false
            }
            onResult(reasignada)
        }
    }

    /**
     * A blank new note keeps the previous one, a blank previous note takes the new one, and
     * otherwise both are joined, e.g. "sin cebolla" and "extra salsa" give "sin cebolla · extra
     * salsa".
     */
    private fun combinarNotas(anterior: String, nuevo: String): String {
        val prev = anterior.trim()
        val next = nuevo.trim()
        return when {
            next.isBlank() -> prev
            prev.isBlank() -> next
            else -> "$prev · $next"
        }
    }
}
