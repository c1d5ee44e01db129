/*
 * Exposes a restaurant's data to the rest of the app by forwarding every read and write to the
 * single FirestoreService passed in at construction. Live data arrives either as Flow properties
 * or as Flow-returning functions that take parameters. One-shot reads, including the Sync
 * variants, and all writes are suspend functions, so they must be called from a coroutine. The
 * class adds no caching, validation or error handling, so return values and exceptions come
 * straight from the service, and it keeps no state besides that service reference.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.data.entidades.MenuDigital
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.NotificacionMesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.licencia.SuscripcionSnapshot
import kotlinx.coroutines.flow.Flow

/**
 * Repositorio de datos de un restaurante.
 */
class RestauranteRepository(private val firestore: FirestoreService) {

    /**
     * Each Flow property here is read from the service once, when the repository is built, so
     * every caller shares that same Flow object instead of getting a new one per access.
     */
    val suscripcionRestaurante: Flow<SuscripcionSnapshot?> = firestore.suscripcionRestaurante
    val todosMeseros: Flow<List<Mesero>> = firestore.todosMeseros
    val todosPlatillos: Flow<List<Platillo>> = firestore.todosPlatillos
    val platillosDisponibles: Flow<List<Platillo>> = firestore.platillosDisponibles
    val todasOrdenesCerradas: Flow<List<Orden>> = firestore.todasOrdenesCerradas
    val todosDetallesOrdenes: Flow<List<DetalleOrden>> = firestore.todosDetallesOrdenes
    /**
     * These configuration flows carry nullable Strings, so collectors must handle a null emission
     * as well as a value.
     */
    val logoUrl: Flow<String?> = firestore.logoUrl
    val qrPagoUrl: Flow<String?> = firestore.qrPagoUrl
    val nombreRestaurante: Flow<String?> = firestore.nombreRestaurante
    val categoriasAdicionales: Flow<List<String>> = firestore.categoriasAdicionales
    val clabeInterbancaria: Flow<String?> = firestore.clabeInterbancaria
    val cocinaHabilitada: Flow<Boolean> = firestore.cocinaHabilitada
    val codigoAccesoCocina: Flow<String?> = firestore.codigoAccesoCocina
    val pedidosCocinaActivos: Flow<List<PedidoCocina>> = firestore.pedidosCocinaActivos
    val menusDigitales: Flow<List<MenuDigital>> = firestore.menusDigitales

    // --- Meseros ---
    suspend fun buscarMeseroPorCodigo(codigo: String): Mesero? = firestore.buscarMeseroPorCodigo(codigo)
    /**
     * Returns the String produced by the service unchanged; the repository never inspects it.
     */
    suspend fun agregarMesero(mesero: Mesero): String = firestore.agregarMesero(mesero)
    suspend fun actualizarMesero(mesero: Mesero) = firestore.actualizarMesero(mesero)
    /**
     * Only the id of the given Mesero reaches the service and every other field is ignored, so a
     * copy with outdated fields still targets the same record.
     */
    suspend fun eliminarMesero(mesero: Mesero) = firestore.eliminarMesero(mesero.id)
    /**
     * Passes the code through unaltered and returns only a Boolean, whereas buscarMeseroPorCodigo
     * returns the whole Mesero or null.
     */
    suspend fun codigoExiste(codigo: String): Boolean = firestore.codigoExiste(codigo)

    // --- Asistencia ---
    fun registrosAsistenciaDelDia(diaLocal: String): Flow<List<RegistroAsistencia>> =
        firestore.registrosAsistenciaDelDia(diaLocal)

    /**
     * Reactive form; the Sync variant below takes the same two arguments but returns one List
     * instead of a Flow.
     */
    fun registrosAsistenciaDePersonalEnDia(personalId: String, diaLocal: String): Flow<List<RegistroAsistencia>> =
        firestore.registrosAsistenciaDePersonalEnDia(personalId, diaLocal)

    /** Idéntico a [registrosAsistenciaDePersonalEnDia] pero no-reactivo (one-shot). */
    suspend fun registrosAsistenciaDePersonalEnDiaSync(personalId: String, diaLocal: String): List<RegistroAsistencia> =
        firestore.registrosAsistenciaDePersonalEnDiaSync(personalId, diaLocal)

    /** One-shot de todos los registros de asistencia de un día. */
    suspend fun registrosAsistenciaDelDiaSync(diaLocal: String): List<RegistroAsistencia> =
        firestore.registrosAsistenciaDelDiaSync(diaLocal)

    /**
     * Both bounds are passed unchanged, and whether the ends are inclusive is decided by the
     * service.
     */
    fun registrosAsistenciaEnRangoMillis(inicioMs: Long, finMs: Long): Flow<List<RegistroAsistencia>> =
        firestore.registrosAsistenciaEnRangoMillis(inicioMs, finMs)

    /**
     * Unlike the properties above, this is a function, so each call asks the service for a Flow
     * again rather than reusing one captured at construction.
     */
    fun todosRegistrosAsistencia(): Flow<List<RegistroAsistencia>> = firestore.todosRegistrosAsistencia()

    suspend fun agregarRegistroAsistencia(registro: RegistroAsistencia): String =
        firestore.agregarRegistroAsistencia(registro)

    /** Cierra asistencias pendientes de días anteriores. */
    suspend fun cerrarAsistenciasPendientesDiasAnteriores() =
        firestore.cerrarAsistenciasPendientesDiasAnteriores()

    // --- Platillos ---
    suspend fun agregarPlatillo(platillo: Platillo): String = firestore.agregarPlatillo(platillo)
    suspend fun actualizarPlatillo(platillo: Platillo) = firestore.actualizarPlatillo(platillo)
    /**
     * Changes availability by id alone, so callers do not need a full Platillo as
     * actualizarPlatillo requires.
     */
    suspend fun cambiarDisponibilidadPlatillo(id: String, disponible: Boolean) =
        firestore.cambiarDisponibilidadPlatillo(id, disponible)
    /**
     * As with eliminarMesero, only platillo.id is forwarded.
     */
    suspend fun eliminarPlatillo(platillo: Platillo) = firestore.eliminarPlatillo(platillo.id)

    // --- Órdenes ---
    fun ordenesAbiertasPorMesero(meseroId: String): Flow<List<Orden>> =
        firestore.ordenesAbiertasPorMesero(meseroId)
    fun ordenesCerradasPorMesero(meseroId: String): Flow<List<Orden>> =
        firestore.ordenesCerradasPorMesero(meseroId)
    suspend fun abrirOrden(orden: Orden): String = firestore.abrirOrden(orden)
    suspend fun cerrarOrden(ordenId: String, metodoPago: String) =
        firestore.cerrarOrden(ordenId, metodoPago)
    /**
     * The service's Boolean is returned untouched. The caller must supply the current and new
     * waiter ids plus the new waiter's name, since nothing is looked up here.
     */
    suspend fun reasignarOrdenAMesero(
        ordenId: String, meseroOrigenId: String, nuevoMeseroId: String, nuevoMeseroNombre: String
    ): Boolean = firestore.reasignarOrdenAMesero(ordenId, meseroOrigenId, nuevoMeseroId, nuevoMeseroNombre)

    // --- Detalles ---
    fun detallesPorOrden(ordenId: String): Flow<List<DetalleOrden>> =
        firestore.detallesPorOrden(ordenId)

    /** Idéntico a [detallesPorOrden] pero no-reactivo (one-shot). */
    suspend fun detallesPorOrdenSync(ordenId: String): List<DetalleOrden> =
        firestore.detallesPorOrdenSync(ordenId)

    suspend fun agregarDetalle(detalle: DetalleOrden): String = firestore.agregarDetalle(detalle)
    suspend fun actualizarDetalle(detalle: DetalleOrden) = firestore.actualizarDetalle(detalle)
    /**
     * Unlike the other deletions in this class, the whole DetalleOrden is forwarded rather than
     * just its id.
     */
    suspend fun eliminarDetalle(detalle: DetalleOrden) = firestore.eliminarDetalle(detalle)

    // --- Configuración del restaurante ---
    suspend fun setLogoUrl(url: String) = firestore.setLogoUrl(url)
    suspend fun setQrPagoUrl(url: String) = firestore.setQrPagoUrl(url)
    suspend fun setNombreRestaurante(nombre: String) = firestore.setNombreRestaurante(nombre)
    suspend fun agregarCategoriaAdicional(nombre: String) = firestore.agregarCategoriaAdicional(nombre)
    suspend fun eliminarCategoriaAdicional(nombre: String) = firestore.eliminarCategoriaAdicional(nombre)
    /**
     * Both names are passed as given, with no trimming or equality check here, so identical old
     * and new names still reach the service.
     */
    suspend fun renombrarCategoriaEnRestaurante(antiguo: String, nuevo: String) =
        firestore.renombrarCategoriaEnRestaurante(antiguo, nuevo)
    suspend fun setClabeInterbancaria(clabe: String) = firestore.setClabeInterbancaria(clabe)
    /**
     * One-shot reads that match the cocinaHabilitada and codigoAccesoCocina flows, for code that
     * needs a single current value without collecting.
     */
    suspend fun isCocinaHabilitada(): Boolean = firestore.isCocinaHabilitada()
    suspend fun setCocinaHabilitada(habilitada: Boolean) = firestore.setCocinaHabilitada(habilitada)
    suspend fun getCodigoAccesoCocina(): String? = firestore.getCodigoAccesoCocina()
    suspend fun guardarCodigoAccesoCocina(codigo: String) = firestore.guardarCodigoAccesoCocina(codigo)

    // --- Cocina virtual ---
    suspend fun crearPedidoCocina(pedido: PedidoCocina) = firestore.crearPedidoCocina(pedido)
    /**
     * Besides the order id, the caller supplies the waiter id and table, which are forwarded
     * as-is.
     */
    suspend fun marcarPedidoListo(pedidoId: String, meseroId: String, mesa: String) =
        firestore.marcarPedidoListo(pedidoId, meseroId, mesa)
    fun notificacionesMesero(meseroId: String): Flow<List<NotificacionMesero>> =
        firestore.notificacionesMesero(meseroId)
    /**
     * Takes only the notification id; the notifications themselves are read through
     * notificacionesMesero.
     */
    suspend fun marcarNotificacionLeida(id: String) = firestore.marcarNotificacionLeida(id)

    // --- Feedback ---
    fun encuestasPorMesero(meseroId: String): Flow<List<EncuestaSatisfaccion>> =
        firestore.encuestasPorMesero(meseroId)
    /**
     * Declared as a function, so each call requests a fresh Flow from the service.
     */
    fun todasEncuestasSatisfaccion(): Flow<List<EncuestaSatisfaccion>> =
        firestore.todasEncuestasSatisfaccion()
    suspend fun guardarEncuestaSatisfaccion(encuesta: EncuestaSatisfaccion) =
        firestore.guardarEncuestaSatisfaccion(encuesta)

    // --- Menús digitales ---
    suspend fun guardarMenuDigital(menu: MenuDigital) = firestore.guardarMenuDigital(menu)
    /**
     * Deletes by id, while guardarMenuDigital takes the whole menu.
     */
    suspend fun eliminarMenuDigital(id: String) = firestore.eliminarMenuDigital(id)
}
