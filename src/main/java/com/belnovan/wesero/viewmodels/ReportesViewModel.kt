/*
 * Builds the data behind a reports screen and its PDF and CSV exports, all taken from the
 * restaurant repository. A date filter is held in two state flows: a preset FiltroFecha and an
 * optional custom RangoFecha. rangoParaFiltro turns them into an inclusive millisecond range, or
 * null for no limit, and each derived flow combines the repository's raw lists with that range.
 * Orders are dated by closing time, falling back to opening time. The suspend export methods
 * bypass the shared flows: they read the repository once with first(), rebuild the figures for the
 * filter active at call time, and the CSV builders turn them into rows through CsvExportUtil.fila.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.RestauranteRepository
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.utils.CsvExportUtil
import com.belnovan.wesero.utils.PdfReporteBranding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Needs an Application that is a RestauranteApp; the cast here and in
 * nombreRestauranteParaReportes fails with a ClassCastException otherwise.
 */
class ReportesViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Internal rather than private, so code elsewhere in the same module can read it; the view
     * model itself is handed to emitirRegistrosSegunFecha.
     */
    internal val repositorio: RestauranteRepository = (app as RestauranteApp).repositorio

    // ── Formateadores compartidos ──────────────────────────────────────────────
    private val fmtEtiqueta = SimpleDateFormat("d MMM yyyy", Locale("es", "MX"))
    /**
     * The formatters are built once with Spanish (Mexico) month names and reused by every label;
     * the CSV builders create their own numeric date formatters instead.
     */
    private val fmtEtiquetaLarga = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "MX"))
    /**
     * Used only for the MES label, for example the month and year of today's date.
     */
    private val fmtMesAnio = SimpleDateFormat("MMMM yyyy", Locale("es", "MX"))
    /**
     * Day and short month without a year, used for both ends of the SEMANA label.
     */
    private val fmtSemana = SimpleDateFormat("d MMM", Locale("es", "MX"))

    // ── Estado del filtro ──────────────────────────────────────────────────────
    private val _filtroFecha = MutableStateFlow(FiltroFecha.HOY)
    /**
     * Starts on HOY, so the first range is from today's midnight to the moment it is computed.
     */
    val filtroFecha: StateFlow<FiltroFecha> = _filtroFecha.asStateFlow()

    /**
     * Null until a custom range is set, either directly or by the seven-day default in setFiltro.
     */
    private val _rangoPersonalizado = MutableStateFlow<RangoFecha?>(null)
    /**
     * Keeps its last value when a preset is chosen again, so returning to PERSONALIZADO restores
     * the earlier custom range.
     */
    val rangoPersonalizado: StateFlow<RangoFecha?> = _rangoPersonalizado.asStateFlow()

    // ── Datos crudos ───────────────────────────────────────────────────────────
    private val _ordenesCerradas: StateFlow<List<Orden>> =
        repositorio.todasOrdenesCerradas
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each raw list uses WhileSubscribed(5_000): the repository flow stays collected for five
     * seconds after the last subscriber leaves, and the list reads empty until the first emission.
     */
    private val _meseros: StateFlow<List<Mesero>> =
        repositorio.todosMeseros
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Every order's detail lines; the dish rankings pick out only those whose ordenId belongs to
     * the orders in range.
     */
    private val _todosDetalles: StateFlow<List<DetalleOrden>> =
        repositorio.todosDetallesOrdenes
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Unlike the other raw sources this is a function call, so the repository flow is obtained
     * once when the view model is built.
     */
    private val _todasEncuestas: StateFlow<List<EncuestaSatisfaccion>> =
        repositorio.todasEncuestasSatisfaccion()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Etiqueta legible del filtro activo. */
    val etiquetaRangoFiltro: StateFlow<String> = combine(
        _filtroFecha,
        _rangoPersonalizado
    ) { filtro, pers -> etiquetaParaFiltro(filtro, pers) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    // ── Órdenes filtradas por fecha seleccionada ───────────────────────────────
    private val _ordenesFiltradas: StateFlow<List<Orden>> = combine(
        _ordenesCerradas,
        _filtroFecha,
        _rangoPersonalizado
    ) { ordenes, filtro, pers ->
        val rango = rangoParaFiltro(filtro, pers) ?: return@combine ordenes
        // Range checks are inclusive at both ends, so an order closed exactly at rango.fin is
        // kept.
        ordenes.filter { orden ->
            val fecha = orden.fechaCierre ?: orden.fechaApertura
            fecha in rango.inicio..rango.fin
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Resumen de ventas agregadas. */
    val resumenGeneral: StateFlow<ResumenGeneral> = ResumenGeneralFlow(_ordenesFiltradas)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ResumenGeneral())

    /**
     * Waiter statistics are recomputed whenever the staff list or the filtered orders change.
     */
    val estadisticasPorMesero: StateFlow<List<EstadisticasMesero>> = combine(
        _meseros,
        _ordenesFiltradas
    ) { meseros, ordenes ->
        calcularEstadisticasMeseros(meseros, ordenes)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Top ten dishes of the filtered orders, ranked by
     * ComparadorTopPlatillosPorCantidadDescendente.
     */
    val topPlatillos: StateFlow<List<TopPlatillo>> = combine(
        _ordenesFiltradas,
        _todosDetalles
    ) { ordenes, detalles ->
        topPlatillosDesde(ordenes, detalles, 10)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Encuestas de satisfacción según el mismo rango que reportes. */
    val encuestasFiltradas: StateFlow<List<EncuestaSatisfaccion>> = combine(
        _todasEncuestas,
        _filtroFecha,
        _rangoPersonalizado
    ) { todas, filtro, pers ->
        val rango = rangoParaFiltro(filtro, pers) ?: return@combine todas
        todas.filter { it.timestamp in rango.inicio..rango.fin }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Asistencias/horas según el mismo rango de fecha que ventas y encuestas. */
    val registrosAsistenciaFiltrados: StateFlow<List<RegistroAsistencia>> = combine(
        _filtroFecha,
        _rangoPersonalizado
    ) { filtro, pers ->
        // A preset ends at the moment it was chosen; the live list keeps it open so later
        // clock-ins still appear. A custom range keeps its own end.
        val rango = rangoParaFiltro(filtro, pers)
        if (filtro == FiltroFecha.PERSONALIZADO && pers != null) rango else rango?.copy(fin = Long.MAX_VALUE)
    }
       .transformLatest { rango -> emitirRegistrosSegunFecha(this@ReportesViewModel, rango) }
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Tendencia de platillos: periodo seleccionado vs periodo anterior de la misma duración.
     * Con filtro «Todo» solo muestra el top histórico (sin comparación).
     */
    val platillosMovimientoComparado: StateFlow<List<PlatilloMovimientoFila>> =
        combine(
            _ordenesCerradas,
            _todosDetalles,
            _filtroFecha,
            _rangoPersonalizado
    ) { ordenes, detalles, filtro, pers ->
        filasMovimiento(ordenes, detalles, rangoParaFiltro(filtro, pers))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val textoPeriodoAnteriorPlatillos: StateFlow<String> = combine(
        _filtroFecha,
        _rangoPersonalizado
    ) { filtro, pers -> textoPeriodoAnterior(rangoParaFiltro(filtro, pers)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /** Filas del periodo comparadas con el periodo anterior de la misma duración. */
    private fun filasMovimiento(
        ordenes: List<Orden>,
        detalles: List<DetalleOrden>,
        rango: RangoFecha?
    ): List<PlatilloMovimientoFila> {
        return if (rango == null) {
            topPlatillosDesde(ordenes, detalles, 100).map { p ->
                PlatilloMovimientoFila(
                    platilloId = p.platilloId,
                    nombre = p.nombre,
                    cantidadPeriodo = p.cantidadTotal,
                    montoPeriodo = p.montoTotal,
                    cantidadPeriodoAnterior = 0,
                    montoPeriodoAnterior = 0.0,
                    variacionUnidadesPct = null
                )
            }
        } else {
            // The comparison window ends one millisecond before the current one starts and has the
            // same length.
            val anterior = periodoAnterior(rango)
            // Both order sets are built from the full closed-order list, not from
            // _ordenesFiltradas, because the previous window lies outside the active filter.
            val idsPer = ordenes.filter {
                val f = it.fechaCierre ?: it.fechaApertura
                f in rango.inicio..rango.fin
            }.map { it.id }.toSet()
            val idsAnt = ordenes.filter {
                val f = it.fechaCierre ?: it.fechaApertura
                f in anterior.inicio..anterior.fin
            }.map { it.id }.toSet()
            // Rows come only from dishes sold in the current window; a dish sold only in the
            // previous window gets no row. The previous side uses a larger limit so that a current
            // dish is less likely to miss its previous figures.
            val topPer = topPlatillosDesdeOrdenIds(idsPer, detalles, 200)
            val topAnt = topPlatillosDesdeOrdenIds(idsAnt, detalles, 500).associateBy { it.platilloId }
            topPer.map { p ->
                val a = topAnt[p.platilloId]
                val cantA = a?.cantidadTotal ?: 0
                // Example: 4 units before and 6 now gives (6 − 4) / 4 × 100 = 50.0; 6 before and 3
                // now gives −50.0. When the previous quantity is zero the variation stays null
                // instead of dividing by zero.
                val variacion = if (cantA == 0 && p.cantidadTotal == 0) null
                else if (cantA == 0) null
                else ((p.cantidadTotal - cantA).toDouble() / cantA.toDouble()) * 100.0
                // The previous amount falls back to 0.0 when the dish has no entry in the previous
                // window.
                PlatilloMovimientoFila(
                    platilloId = p.platilloId,
                    nombre = p.nombre,
                    cantidadPeriodo = p.cantidadTotal,
                    montoPeriodo = p.montoTotal,
                    cantidadPeriodoAnterior = cantA,
                    montoPeriodoAnterior = a?.montoTotal ?: 0.0,
                    variacionUnidadesPct = variacion
                )
            }.sortedWith(ComparadorPlatillosPorCantidadDescendente())
        }
    }

    /**
     * Builds the label of the comparison window shown next to the movement table and in its
     * export.
     */
    private fun textoPeriodoAnterior(rango: RangoFecha?): String {
        if (rango == null) return ""
        val anterior = periodoAnterior(rango)
        // Both ends are formatted by date only, so the label shows days even though the window is
        // measured in milliseconds.
        return fmtEtiqueta.format(Date(anterior.inicio)) + " — " + fmtEtiqueta.format(Date(anterior.fin))
    }

    // ── Selección de filtro ────────────────────────────────────────────────────

    fun setFiltro(filtro: FiltroFecha) {
        // The filter is written before the default range is seeded, so collectors may briefly see
        // PERSONALIZADO with a null range; rangoParaFiltro maps that case to today's range.
        _filtroFecha.value = filtro
        // A range set earlier is kept; the seven-day default is only filled in when none exists
        // yet.
        if (filtro == FiltroFecha.PERSONALIZADO && _rangoPersonalizado.value == null) {
            val hasta = Calendar.getInstance()
            // Example: chosen on the 15th, the default runs from 00:00 on the 8th to 23:59:59.999
            // on the 15th, which covers eight calendar days.
            val desde = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }
            _rangoPersonalizado.value = RangoFecha(
                inicio = desde.inicioDelDia().timeInMillis,
                fin = hasta.finDelDia().timeInMillis
            )
        }
    }

    /**
     * Switches to PERSONALIZADO and stores the bounds as given; their order is not checked, and
     * with inicio after fin every range test fails, so the lists come out empty.
     */
    fun setRangoPersonalizado(inicioMs: Long, finMs: Long) {
        _filtroFecha.value = FiltroFecha.PERSONALIZADO
        _rangoPersonalizado.value = RangoFecha(inicioMs, finMs)
    }

    /**
     * Each call returns a new cold Flow that applies the active date filter to one waiter's closed
     * orders, using the same closing-or-opening date rule.
     */
    fun ordenesCerradasPorMesero(meseroId: String): Flow<List<Orden>> =
        combine(
            repositorio.ordenesCerradasPorMesero(meseroId),
            _filtroFecha,
            _rangoPersonalizado
        ) { ordenes, filtro, pers ->
            val rango = rangoParaFiltro(filtro, pers) ?: return@combine ordenes
            ordenes.filter { orden ->
                val fecha = orden.fechaCierre ?: orden.fechaApertura
                fecha in rango.inicio..rango.fin
            }
        }

    /**
     * Passes straight through to the repository with no date filter, since the order already fixes
     * the lines.
     */
    fun detallesPorOrden(ordenId: String): Flow<List<DetalleOrden>> =
        repositorio.detallesPorOrden(ordenId)

    /** Encuestas de calidad de un mesero, la más reciente primero. */
    fun encuestasPorMesero(meseroId: String): Flow<List<EncuestaSatisfaccion>> =
        repositorio.encuestasPorMesero(meseroId)

    /** Rango ms según el filtro activo (misma lógica que ventas); `null` si sin filtro de fecha (`TODO`). */
    fun rangoMillisParaExporte(): RangoFecha? =
        rangoParaFiltro(_filtroFecha.value, _rangoPersonalizado.value)

    // ── Reporte PDF (usa los datos del rango recibido) ────────────────────────
    suspend fun getDatosParaPDF(
        inicio: Long,
        fin: Long,
        rangoTexto: String
    ): DatosReporte {
        // The exports read the repository's current data, whether or not a screen is collecting
        // the shared flows.
        val todasOrdenes = repositorio.todasOrdenesCerradas.first().filter { orden ->
            val fecha = orden.fechaCierre ?: orden.fechaApertura
            fecha in inicio..fin
        }
        // Detail lines and waiters are read in full; the date limit comes only through the
        // filtered orders.
        val todosDetalles = repositorio.todosDetallesOrdenes.first()
        val todosMeseros = repositorio.todosMeseros.first()

        // Orders with no payment method are counted under "EFECTIVO", both in the overall totals
        // and per waiter.
        val resumenPorMetodo = todasOrdenes.groupBy { it.metodoPago ?: "EFECTIVO" }
            .mapValues { (_, lista) -> lista.sumOf { it.total } }
        val resumenGral = ResumenGeneral(
            totalVentas = todasOrdenes.sumOf { it.total },
            totalOrdenes = todasOrdenes.size,
            porMetodo = resumenPorMetodo
        )
        val topPlatillosReporte = topPlatillosDesde(todasOrdenes, todosDetalles, 10)

        // Only staff with the MESERO role are listed, and waiters with no orders in the range are
        // dropped before sorting by total sales.
        val statsMesero = todosMeseros
            .filter { it.rol == RolPersonal.MESERO }
            .map { mesero ->
                val ordenesMesero = todasOrdenes.filter { it.meseroId == mesero.id }
                val total = ordenesMesero.sumOf { it.total }
                val porMetodo = ordenesMesero
                    .groupBy { it.metodoPago ?: "EFECTIVO" }
                    .mapValues { (_, lista) -> lista.sumOf { it.total } }
                EstadisticasMesero(
                    mesero = mesero,
                    ordenesCerradas = ordenesMesero.size,
                    totalVentas = total,
                    porMetodo = porMetodo
                )
            }
            .filter { it.ordenesCerradas > 0 }
            .sortedWith(ComparadorMeserosPorTotalDescendente())

        return DatosReporte(
            rangoTexto = rangoTexto,
            resumen = resumenGral,
            topPlatillos = topPlatillosReporte,
            estadisticas = statsMesero
        )
    }

    /**
     * Exports the sales report for the screen's active filter.
     */
    suspend fun getDatosVentasSegunFiltroUI(): DatosReporte {
        val rango = rangoMillisParaExporte()
        val inicio = rango?.inicio ?: 0L
        val fin = rango?.fin ?: System.currentTimeMillis()
        // The label is computed at call time; with HOY or a preset it therefore names today's
        // date.
        val etiqueta = etiquetaParaFiltro(_filtroFecha.value, _rangoPersonalizado.value)
        return getDatosParaPDF(inicio, fin, etiqueta)
    }

    /**
     * A name stored in the database wins; the local preference is used only when the database
     * value is null or blank, and null is returned when both are blank.
     */
    suspend fun nombreRestauranteParaReportes(): String? {
        val dbNombre = repositorio.nombreRestaurante.first()?.trim().orEmpty()
        if (dbNombre.isNotEmpty()) return dbNombre

        val prefs = getApplication<RestauranteApp>().preferences
        val local = prefs.nombreRestaurante.trim()
        return local.takeIf { it.isNotEmpty() }
    }

    suspend fun brandingReportes(): PdfReporteBranding = PdfReporteBranding(nombreRestaurante = nombreRestauranteParaReportes())

    /**
     * Órdenes cerradas del rango activo, más un resumen de ventas.
     */
    suspend fun construirLineasCsvVentas(): List<String> {
        // The summary rows at the end come from getDatosParaPDF, while the order rows are fetched
        // again below.
        val datos = getDatosVentasSegunFiltroUI()
        val fmtFecha = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale("es", "MX"))
        val ordenesExport = repositorio.todasOrdenesCerradas.first()
            .filter { orden ->
                val fecha = orden.fechaCierre ?: orden.fechaApertura
                // The active range is read again for each order. A null range keeps every order,
                // matching the 0-to-now span used for the summary.
                val rango = rangoMillisParaExporte()
                if (rango == null) true
                else fecha in rango.inicio..rango.fin
            }
            .sortedWith(ComparadorVentasPorFechaDescendente())

        val lineas = mutableListOf<String>()
        val rest = nombreRestauranteParaReportes() ?: "Restaurante"
        // The layout is a name row, a title row with the range label, a blank row, a header, one
        // row per order, a blank row and a summary row.
        lineas.add(CsvExportUtil.fila(listOf(rest)))
        lineas.add(CsvExportUtil.fila(listOf("Reporte de ventas", datos.rangoTexto)))
        lineas.add(CsvExportUtil.fila(emptyList()))
        lineas.add(
            CsvExportUtil.fila(
                listOf("OrdenId", "Fecha cierre", "Mesa", "MeseroId", "Método pago", "Total")
            )
        )
        for (orden in ordenesExport) {
            val ms = orden.fechaCierre ?: orden.fechaApertura
            lineas.add(
                CsvExportUtil.fila(
                    listOf(
                        orden.id,
                        fmtFecha.format(Date(ms)),
                        orden.mesa,
                        orden.meseroId,
                        orden.metodoPago ?: "EFECTIVO",
                        String.format(Locale.US, "%.2f", orden.total)
                    )
                )
            )
        }
        lineas.add(CsvExportUtil.fila(emptyList()))
        lineas.add(
            CsvExportUtil.fila(
                listOf(
                    "Resumen",
                    "Órdenes: ${datos.resumen.totalOrdenes}",
                    "Total vendido",
                    String.format(Locale.US, "%.2f", datos.resumen.totalVentas)
                )
            )
        )
        return lineas
    }

    /**
     * Exports surveys for the active filter, newest first by
     * ComparadorEncuestasPorFechaDescendente.
     */
    suspend fun getDatosEncuestasSegunFiltro(): DatosReporteEncuestas {
        val rango = rangoMillisParaExporte()
        val lista = repositorio.todasEncuestasSatisfaccion().first()
            .filter { rango == null || it.timestamp in rango.inicio..rango.fin }
            .sortedWith(ComparadorEncuestasPorFechaDescendente())
        // Kotlin's average() of an empty list is NaN, so an empty result reports 0.0 instead.
        val prom = if (lista.isEmpty()) 0.0 else lista.map { it.puntajeNormalizado }.average()
        val etiqueta = etiquetaParaFiltro(_filtroFecha.value, _rangoPersonalizado.value)
        return DatosReporteEncuestas(
            rangoTexto = etiqueta,
            encuestas = lista,
            promedioPuntaje = prom,
            total = lista.size
        )
    }

    suspend fun construirLineasCsvEncuestas(): List<String> {
        val datos = getDatosEncuestasSegunFiltro()
        val fmtEnc = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale("es", "MX"))
        val lineas = mutableListOf<String>()
        val rest = nombreRestauranteParaReportes() ?: "Restaurante"
        lineas.add(CsvExportUtil.fila(listOf(rest)))
        lineas.add(CsvExportUtil.fila(listOf("Reporte de encuestas", datos.rangoTexto)))
        // The summary comes before the detail rows here, unlike the sales export, and the average
        // uses three decimals.
        lineas.add(
            CsvExportUtil.fila(
                listOf(
                    "Total",
                    datos.total.toString(),
                    "Promedio puntaje (0-1)",
                    String.format(Locale.US, "%.3f", datos.promedioPuntaje)
                )
            )
        )
        lineas.add(CsvExportUtil.fila(emptyList()))
        lineas.add(
            CsvExportUtil.fila(
                listOf(
                    "Fecha", "Orden", "Mesa", "Mesero",
                    "P1 atención", "P2 tiempo", "P3 comida", "P4 recomendaría",
                    "Puntaje", "Sugerencia"
                )
            )
        )
        for (e in datos.encuestas) {
            lineas.add(
                CsvExportUtil.fila(
                    listOf(
                        fmtEnc.format(Date(e.timestamp)),
                        e.ordenId,
                        e.mesa,
                        e.meseroNombre,
                        if (e.p1AtencionAmable) "Sí" else "No",
                        if (e.p2TiempoEsperaOk) "Sí" else "No",
                        if (e.p3ComidaExpectativas) "Sí" else "No",
                        if (e.p4Recomendaria) "Sí" else "No",
                        String.format(Locale.US, "%.2f", e.puntajeNormalizado),
                        e.sugerenciaMejora
                    )
                )
            )
        }
        return lineas
    }

    /** Filas de platillos del rango activo, comparadas con el periodo anterior. */
    suspend fun getDatosPlatillosSegunFiltro(): DatosReportePlatillos {
        // Reads the repository directly, so the export does not depend on the movement flow having
        // been collected.
        val rango = rangoMillisParaExporte()
        val filas = filasMovimiento(
            repositorio.todasOrdenesCerradas.first(), repositorio.todosDetallesOrdenes.first(), rango
        )
        val actual = etiquetaParaFiltro(_filtroFecha.value, _rangoPersonalizado.value)
        val anterior = textoPeriodoAnterior(rango).ifBlank {
            "Periodo anterior (misma duración)"
        }
        return DatosReportePlatillos(
            rangoTexto = actual,
            rangoAnteriorTexto = anterior,
            filas = filas
        )
    }

    /**
     * Layout: name, title with the current range, comparison range, a blank row, a header, then
     * one row per dish.
     */
    suspend fun construirLineasCsvPlatillos(): List<String> {
        val d = getDatosPlatillosSegunFiltro()
        val lineas = mutableListOf<String>()
        val rest = nombreRestauranteParaReportes() ?: "Restaurante"
        lineas.add(CsvExportUtil.fila(listOf(rest)))
        lineas.add(CsvExportUtil.fila(listOf("Desplazamiento de platillos", d.rangoTexto)))
        lineas.add(CsvExportUtil.fila(listOf("Periodo comparación", d.rangoAnteriorTexto)))
        lineas.add(CsvExportUtil.fila(emptyList()))
        lineas.add(
            CsvExportUtil.fila(
                listOf(
                    "Platillo", "Und. periodo", "Monto periodo",
                    "Und. periodo ant.", "Monto ant.", "Var. % und."
                )
            )
        )
        for (p in d.filas) {
            lineas.add(
                CsvExportUtil.fila(
                    listOf(
                        p.nombre,
                        p.cantidadPeriodo.toString(),
                        String.format(Locale.US, "%.2f", p.montoPeriodo),
                        p.cantidadPeriodoAnterior.toString(),
                        String.format(Locale.US, "%.2f", p.montoPeriodoAnterior),
                        p.variacionUnidadesPct?.let { String.format(Locale.US, "%.1f", it) } ?: "—"
                    )
                )
            )
        }
        return lineas
    }

    suspend fun getDatosAsistenciasSegunFiltro(): DatosReporteAsistencias {
        // Runs emitirRegistrosSegunFecha inside a one-off flow and keeps only its first list. The
        // export passes the raw range, so a preset ends at the call time rather than being left
        // open as in the live list.
        val lista = flow { emitirRegistrosSegunFecha(this@ReportesViewModel, rangoMillisParaExporte()) }.first()
        val etiqueta = etiquetaParaFiltro(_filtroFecha.value, _rangoPersonalizado.value)
        // Sorted by ComparadorAsistenciasPorMarca before export; the live list keeps its original
        // order.
        val ordenados = lista.sortedWith(ComparadorAsistenciasPorMarca())
        return DatosReporteAsistencias(etiqueta, ordenados)
    }

    suspend fun construirLineasCsvAsistencias(): List<String> {
        val datos = getDatosAsistenciasSegunFiltro()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale("es", "MX"))
        val lineas = mutableListOf<String>()
        val rest = nombreRestauranteParaReportes() ?: "Restaurante"
        lineas.add(CsvExportUtil.fila(listOf(rest)))
        lineas.add(CsvExportUtil.fila(listOf("Reporte de asistencias", datos.rangoTexto)))
        lineas.add(CsvExportUtil.fila(listOf("Registros", datos.registros.size.toString())))
        lineas.add(CsvExportUtil.fila(emptyList()))
        lineas.add(
            CsvExportUtil.fila(
                listOf("Fecha y hora", "Personal", "Tipo", "Día local", "Registrado por", "Automático")
            )
        )
        for (a in datos.registros) {
            lineas.add(
                CsvExportUtil.fila(
                    listOf(
                        fmt.format(Date(a.marcaEnMillis)),
                        a.personalNombre.ifBlank { a.personalId },
                        a.tipo.etiqueta(),
                        a.diaLocal,
                        a.registradoPorNombre.ifBlank { a.registradoPorRol },
                        if (a.esCierreAutomatico) "Sí" else "No"
                    )
                )
            )
        }
        return lineas
    }

    /**
     * Each label is computed from the current clock, so preset labels refer to the day the method
     * runs.
     */
    private fun etiquetaParaFiltro(filtro: FiltroFecha, pers: RangoFecha?): String {
        val cal = Calendar.getInstance()
        return when (filtro) {
            FiltroFecha.HOY -> fmtEtiquetaLarga.format(cal.time).replaceFirstChar { it.uppercase() }
            FiltroFecha.SEMANA -> {
                val hasta = cal.time
                // Moves back to the first day of the current week as the default locale defines
                // it; the end of the label is the current date.
                cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
                "${fmtSemana.format(cal.time)} – ${fmtSemana.format(hasta)}"
            }
            FiltroFecha.MES ->
                fmtMesAnio.format(Calendar.getInstance().time).replaceFirstChar { it.uppercase() }
            FiltroFecha.TRIMESTRE -> {
                // Example: in August, month index 7 gives 7 / 3 = 2, so the quarter starts on the
                // first of month 6, which is July.
                val trimestre = (Calendar.getInstance().get(Calendar.MONTH) / 3)
                val inicio = Calendar.getInstance().apply {
                    set(Calendar.MONTH, trimestre * 3)
                    set(Calendar.DAY_OF_MONTH, 1)
                }
                "Trimestre (${fmtEtiqueta.format(inicio.time)} – ${fmtEtiqueta.format(Date())})"
            }
            FiltroFecha.ANIO -> "Año ${Calendar.getInstance().get(Calendar.YEAR)}"
            FiltroFecha.PERSONALIZADO ->
                if (pers == null) "Período personalizado"
                else "${fmtEtiqueta.format(Date(pers.inicio))} — ${fmtEtiqueta.format(Date(pers.fin))}"
            FiltroFecha.TODO -> "Historial completo"
        }
    }

    private fun rangoParaFiltro(filtro: FiltroFecha, pers: RangoFecha?): RangoFecha? {
        return when (filtro) {
            FiltroFecha.PERSONALIZADO -> pers ?: calcularRangoPreset(FiltroFecha.HOY)
            FiltroFecha.TODO -> null
            else -> calcularRangoPreset(filtro)
        }
    }

    /** Rango desde el inicio del periodo del preset hasta ahora mismo. */
    private fun calcularRangoPreset(filtro: FiltroFecha): RangoFecha {
        // Each preset ends at this instant, so a range computed once goes stale. The derived flows
        // recompute it only when the filter or the data change.
        val ahora = System.currentTimeMillis()
        // The calendar starts at today's midnight; each branch then moves only the day or month
        // fields.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val inicio = when (filtro) {
            FiltroFecha.HOY -> cal.timeInMillis
            FiltroFecha.SEMANA -> {
                // The week starts at the default locale's first weekday, for example Monday 00:00
                // when that is the first day.
                cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
                cal.timeInMillis
            }
            FiltroFecha.MES -> {
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.timeInMillis
            }
            FiltroFecha.TRIMESTRE -> {
                val trimestre = cal.get(Calendar.MONTH) / 3
                cal.set(Calendar.MONTH, trimestre * 3)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.timeInMillis
            }
            FiltroFecha.ANIO -> {
                // Months are zero-based in Calendar, so 0 is January.
                cal.set(Calendar.MONTH, 0)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.timeInMillis
            }
            // Not reached from rangoParaFiltro, which handles these two cases itself; here they
            // give today's midnight.
            FiltroFecha.PERSONALIZADO, FiltroFecha.TODO -> cal.timeInMillis
        }
        return RangoFecha(inicio, ahora)
    }

    /**
     * Example: a window of 1000 to 1999 ms has duration 999, so the previous one runs from 0 to
     * 999. Both ends are inclusive, so each window covers 1000 ms.
     */
    private fun periodoAnterior(r: RangoFecha): RangoFecha {
        val duracion = r.fin - r.inicio
        val finAnt = r.inicio - 1L
        val inicioAnt = finAnt - duracion
        return RangoFecha(inicioAnt, finAnt)
    }

    /**
     * Works on a clone, so the receiver calendar is left unchanged.
     */
    private fun Calendar.inicioDelDia(): Calendar = (clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Sets the last millisecond of the same day, matching the inclusive end used in every range
     * test.
     */
    private fun Calendar.finDelDia(): Calendar = (clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }

    /**
     * Ranks dishes by their order ids; the order objects are not needed past that point.
     */
    private fun topPlatillosDesde(
        ordenes: List<Orden>,
        detalles: List<DetalleOrden>,
        limite: Int
    ): List<TopPlatillo> {
        val ids = ordenes.map { it.id }.toSet()
        return topPlatillosDesdeOrdenIds(ids, detalles, limite)
    }

    private fun topPlatillosDesdeOrdenIds(
        idsOrdenes: Set<String>,
        detalles: List<DetalleOrden>,
        limite: Int
    ): List<TopPlatillo> {
        // Only detail lines of the given orders count. Each dish takes its name from its first
        // line, and vecesOrdenado counts lines, not units.
        return detalles.filter { it.ordenId in idsOrdenes }
            .groupBy { it.platilloId }
            .map { (platilloId, lista) ->
                TopPlatillo(
                    platilloId = platilloId,
                    nombre = lista.first().nombrePlatillo,
                    cantidadTotal = lista.sumOf { it.cantidad },
                    montoTotal = lista.sumOf { it.subtotal },
                    vecesOrdenado = lista.size
                )
            }
            .sortedWith(ComparadorTopPlatillosPorCantidadDescendente())
            .take(limite)
    }
}
