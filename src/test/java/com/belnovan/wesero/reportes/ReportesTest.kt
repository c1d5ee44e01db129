/*
 * Exercises the reports feature end to end under Robolectric: helpers write restaurants, waiters,
 * closed orders, surveys and attendance records to Firestore, then each UI test launches
 * MainActivity through PruebaApp.iniciar, navigates by clicking visible text and asserts on the
 * totals and rows shown. Export tests then pick up the share chooser intent from the shadow
 * application, rebuild the file from its FileProvider URI under cacheDir/reportes and inspect the
 * PDF bytes or CSV text directly. The filter and CSV tests skip the UI and call ReportesViewModel
 * directly, using correr to keep the main looper turning until its flows emit. Each test binds a
 * restaurant and seeds its data before launching, except the attendance test, which adds one
 * record after the list is open to check live updates; cerrar then closes whatever scenario the
 * test opened.
 */
package com.belnovan.wesero.reportes

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.belnovan.wesero.MainActivity
import com.belnovan.wesero.PruebaApp
import com.belnovan.wesero.viewmodels.FiltroFecha
import com.belnovan.wesero.viewmodels.ReportesViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 31–36: reports hub, sales with waiter detail, surveys, dish movement, attendance; PDF and CSV. */
@RunWith(RobolectricTestRunner::class)
class ReportesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read once per test instance; because JUnit builds a new instance for each test, every seeded
     * timestamp in a test is relative to the same instant.
     */
    private val ahora = System.currentTimeMillis()
    /**
     * Stays null until a UI test launches the activity, so cerrar only closes a scenario that was
     * actually opened.
     */
    private var escenario: ActivityScenario<MainActivity>? = null

    /** Robolectric makes a new Application (and data directory) per test. */
    @Before
    fun estadoEstaticoNuevo() {
        // Runs before each test and before any activity is launched.
        PruebaApp.nuevaCacheDeFileProvider()
    }

    /**
     * Closing the scenario ends the activity before the next test's fresh Application starts.
     */
    @After
    fun cerrar() {
        escenario?.close()
    }

    // ── Job 31 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun hub_conPlanBasicoSoloOfreceVentas() {
        // BASICO replaces the default RESTAURANTERO plan; the three hidden entries must be absent
        // under this plan, but sales must still open.
        vincularComoAdministrador("BASICO")
        escenario = PruebaApp.iniciar(compose)
        abrirReportes()
        esperarTexto("Reporte de ventas")
        compose.onNodeWithText("Encuestas de satisfacción").assertDoesNotExist()
        compose.onNodeWithText("Desplazamiento de platillos").assertDoesNotExist()
        compose.onNodeWithText("Asistencias").assertDoesNotExist()
        clic("Reporte de ventas")
        esperarTexto("Rendimiento por Mesero")
    }

    // ── Job 32 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ventas_hoySumaLasOrdenesDelDiaAbreElDetalleDelMeseroYCompartePdf() {
        // Ana's 3 Tacos at 50 give 150 and Beto's 1 Sopa at 80 gives 80, so today's total is 230;
        // Ana's Pozole order closed 20 days ago falls outside the default HOY filter.
        val id = vincularComoAdministrador()
        val ana = mesero(id, "Ana")
        val beto = mesero(id, "Beto")
        orden(id, ana, "4", "EFECTIVO", ahora - 1_000, "Tacos" to 3L, precio = 50.0)
        orden(id, beto, "9", "TARJETA", ahora - 2_000, "Sopa" to 1L, precio = 80.0)
        orden(id, ana, "1", "TRANSFERENCIA", ahora - 20 * DIA, "Pozole" to 9L, precio = 111.0)
        escenario = PruebaApp.iniciar(compose)
        abrirReportes()
        clic("Reporte de ventas")

        esperarTexto("$230.00")
        // Each waiter's row splits its total by payment method: Ana paid 150 in cash, while Beto's
        // 80 appears under card on the next line.
        esperarTexto("Efectivo $150.00 · Transferencia $0.00 · Tarjeta $0.00")
        esperarTexto("Efectivo $0.00 · Transferencia $0.00 · Tarjeta $80.00")
        // One Tacos line of 3 units in a single order.
        compose.onNodeWithText("3 und · 1 órdenes").assertExists()
        compose.onNodeWithText("Pozole").assertDoesNotExist()

        clic("Ana")
        esperarTexto("1 órdenes · $150.00 total")
        clic("Mesa 4")
        esperarTexto("3×")
        compose.onNodeWithText("Tacos").assertExists()
        // Goes back from the table detail so the export is started from the sales screen.
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.waitForIdle()

        esperarTexto("Rendimiento por Mesero")
        compose.onNodeWithContentDescription("Exportar").performClick()
        clic("Compartir PDF")
        // Blocks until the share chooser is started, because the export waits on Firestore
        // snapshots first.
        val (archivo, tipo) = archivoCompartido("reporte_ventas_")
        assertEquals("application/pdf", tipo)
        val pdf = archivo.readBytes()
        assertEquals("%PDF", String(pdf, 0, 4, Charsets.ISO_8859_1))
        // Counts page objects, so the three order rows must fit on one page.
        assertEquals(1, paginas(pdf))
        // The red banner that the app draws at the top of the first page is in the page image.
        assertEquals(intArrayOf(139, 26, 26).toList(), pixelesDePagina(pdf)(20, 20).toList())
    }

    /**
     * Tacos sum to 13 + 12 = 25 units × 50 = $1,250.00, a wide amount chosen to test that it stays
     * out of the neighbouring columns.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ventas_elTotalDeMilesDeUnPlatilloNoInvadeSusOrdenesEnElPdf() {
        val id = vincularComoAdministrador()
        orden(id, mesero(id, "Ana"), "4", "EFECTIVO", ahora - 1_000, "Tacos" to 13L, precio = 50.0)
        orden(id, mesero(id, "Beto"), "5", "EFECTIVO", ahora - 2_000, "Tacos" to 12L, precio = 50.0)
        escenario = PruebaApp.iniciar(compose)
        abrirReportes()
        clic("Reporte de ventas")
        esperarTexto("Rendimiento por Mesero")
        compose.onNodeWithContentDescription("Exportar").performClick()
        clic("Compartir PDF")
        val pixel = pixelesDePagina(archivoCompartido("reporte_ventas_").first.readBytes())
        // Below the banner's gold rule (y 78), the first dish's $1,250.00 is drawn in gold,
        // right-aligned at 555; its orders column ends at 521. The waiters' totals start right of 516.
        val oro = (90 until 842).sumOf { y -> (505..516).count { x -> pixel(x, y).let { it[0] - it[2] > 160 } } }
        assertEquals(0, oro)
    }

    // ── Job 33 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun encuestas_listaLasDelDiaYCompartePdf() {
        // The three surveys from today have 4, 2 and 0 yes answers out of 4, which is 6 of 12 or
        // 50 %; the fourth, 40 days old, must not be counted or listed.
        val id = vincularComoAdministrador()
        encuesta(id, "m1", "Ana", "3", si = 4, sugerencia = "Todo excelente")
        encuesta(id, "m1", "Ana", "5", si = 2, sugerencia = "")
        encuesta(id, "m2", "Beto", "8", si = 0, sugerencia = "Tardaron mucho")
        encuesta(id, "m2", "Beto", "2", si = 4, sugerencia = "Antigua", timestamp = ahora - 40 * DIA)
        escenario = PruebaApp.iniciar(compose)
        abrirReportes()
        clic("Encuestas de satisfacción")

        esperarTexto("3 encuestas · satisfacción promedio 50 %")
        compose.onNodeWithText("Mesa 8 · Beto").assertExists()
        compose.onNodeWithText("«Tardaron mucho»").assertExists()
        compose.onNodeWithText("«Antigua»").assertDoesNotExist()

        compose.onNodeWithContentDescription("Exportar").performClick()
        clic("Compartir PDF")
        val (archivo, tipo) = archivoCompartido("reporte_encuestas_")
        assertEquals("application/pdf", tipo)
        assertEquals(1, paginas(archivo.readBytes()))
    }

    // ── Job 34 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun platillos_comparaElPeriodoConElAnteriorYCompartePdf() {
        // Yesterday has 5 Tacos × 20 = 100 and the day before has 4 × 20 = 80; setting the period
        // to yesterday should show 5 units with 4 as the previous period, a (5 − 4) / 4 = +25 %
        // change, while today's 7 are excluded.
        val id = vincularComoAdministrador()
        val ana = mesero(id, "Ana")
        // Noon keeps the order clear of both midnights, so it lands in yesterday's range even if
        // the test runs near a day boundary.
        val ayer = mediodia(-1)
        orden(id, ana, "1", "EFECTIVO", ayer, "Tacos" to 5L, precio = 20.0)
        orden(id, ana, "2", "EFECTIVO", mediodia(-2), "Tacos" to 4L, precio = 20.0)
        orden(id, ana, "3", "EFECTIVO", ahora - 1_000, "Tacos" to 7L, precio = 20.0)
        escenario = PruebaApp.iniciar(compose)
        abrirReportes()
        clic("Desplazamiento de platillos")
        // The custom period (yesterday) is set through the screens' shared view model.
        escenario!!.onActivity { actividad ->
            ViewModelProvider(actividad)[ReportesViewModel::class.java]
                .setRangoPersonalizado(inicioDelDia(ayer), inicioDelDia(ayer) + DIA - 1)
        }

        // Waiting here also covers the view model's recomputation after the range change made
        // inside onActivity.
        esperarTexto("5 und · $100.00")
        compose.onNodeWithText("Anterior: 4 und · $80.00").assertExists()
        compose.onNodeWithText("+25 %").assertExists()

        compose.onNodeWithContentDescription("Exportar").performClick()
        clic("Compartir PDF")
        val (archivo, tipo) = archivoCompartido("reporte_platillos_")
        assertEquals("application/pdf", tipo)
        assertEquals(1, paginas(archivo.readBytes()))
    }

    // ── Job 35 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun asistencias_listaLosRegistrosDelDiaYCompartenCsv() {
        // Three of Carla's records are from today; Dario's record, 30 days old, must be filtered
        // out.
        val id = vincularComoAdministrador()
        registro(id, "Carla", "ENTRADA_JORNADA", ahora - 3_000)
        registro(id, "Carla", "SALIDA_DESCANSO", ahora - 2_000)
        registro(id, "Carla", "SALIDA_JORNADA", ahora - 1_000, automatico = true)
        registro(id, "Dario", "ENTRADA_JORNADA", ahora - 30 * DIA)
        escenario = PruebaApp.iniciar(compose)
        abrirReportes()
        clic("Asistencias")

        esperarTexto("3 registros")
        compose.onNodeWithText("Salida a descanso").assertExists()
        compose.onNodeWithText("Cierre automático (fin de jornada)").assertExists()
        compose.onNodeWithText("Dario").assertDoesNotExist()
        // A clock-in after the list opened shows up in it.
        registro(id, "Elena", "ENTRADA_JORNADA", System.currentTimeMillis() + 1)
        esperarTexto("4 registros")

        compose.onNodeWithContentDescription("Exportar").performClick()
        clic("Compartir Excel (CSV)")
        val (archivo, tipo) = archivoCompartido("reporte_asistencias_")
        assertEquals("text/csv", tipo)
        // The export starts with a byte order mark, which is removed before parsing so the first
        // field isn't polluted.
        val filas = leerCsv(archivo.readText().removePrefix("\uFEFF"))
        // Column 1 holds the person's name and column 2 the readable record type; filtering by
        // name leaves out Elena's later entry.
        val registros = filas.filter { it.getOrNull(1) == "Carla" }
        assertEquals(
            listOf("Entrada (jornada)", "Salida a descanso", "Salida (jornada)"),
            registros.map { it[2] }
        )
        // Column 5 marks the automatic closing as "Sí".
        assertEquals("Sí", registros.last()[5])
    }

    // ── Job 36 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun calidad_elSupervisorAbreLasEncuestasDeUnMesero() {
        // Binds without the administrator helper, because this test signs in as a supervisor
        // through the login form instead.
        val id = PruebaApp.vincular()
        val ana = mesero(id, "Ana")
        // Supervisor login uses this code and password, entered below.
        mesero(id, "Luis", rol = "SUPERVISOR", codigo = "482913", contrasena = "provisional")
        // Ana has 4 and 3 yes answers, 7 of 8 or 87.5 %, shown rounded as 88 %; her 60-day-old
        // survey is listed too, while Beto's survey must not appear on her screen.
        encuesta(id, ana, "Ana", "7", si = 4, sugerencia = "Muy atenta")
        encuesta(id, ana, "Ana", "2", si = 3, sugerencia = "", timestamp = ahora - 60 * DIA)
        encuesta(id, "otro", "Beto", "9", si = 1, sugerencia = "De Beto")
        escenario = PruebaApp.iniciar(compose)
        clic("ADMINISTRADOR")
        clic("Supervisor")
        escribir("Código de supervisor", "482913")
        escribir("Contraseña", "provisional")
        clic("INGRESAR")
        clic("Encuestas de calidad")
        clic("Ana")

        esperarTexto("Ana · 2 encuestas · 88 %")
        compose.onNodeWithText("Mesa 7").assertExists()
        compose.onNodeWithText("Mesa 2").assertExists()
        compose.onNodeWithText("«Muy atenta»").assertExists()
        compose.onNodeWithText("«De Beto»").assertDoesNotExist()
    }

    // ── Filter ranges and CSV quoting ─────────────────────────────────────────────────────────
    @Test
    fun filtros_hoySemanaYPeriodoPersonalizado() {
        // Drives the view model directly, so no activity is launched.
        val id = PruebaApp.vincular()
        val ana = mesero(id, "Ana")
        val hoy = orden(id, ana, "1", "EFECTIVO", ahora - 1_000, "Tacos" to 1L, precio = 10.0)
        val medianoche = inicioDelDia(ahora)
        // One minute before today's midnight, so yesterday under HOY.
        val ayer = orden(id, ana, "2", "EFECTIVO", medianoche - 60_000, "Tacos" to 1L, precio = 10.0)
        // Moves today's midnight back to the locale's first day of the week, which stays today
        // when today is that day.
        val inicioSemana = Calendar.getInstance().apply {
            timeInMillis = medianoche
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
        }.timeInMillis
        val enSemana = orden(id, ana, "3", "EFECTIVO", inicioSemana + 60_000, "Tacos" to 1L, precio = 10.0)
        // Five minutes before the week starts, so it belongs only to the previous week.
        val semanaPasada = orden(id, ana, "4", "EFECTIVO", inicioSemana - 5 * 60_000, "Tacos" to 1L, precio = 10.0)
        val vm = ReportesViewModel(PruebaApp.app)
        // Collects the first emission of Ana's closed orders under the current filter and reduces
        // it to document ids.
        fun ids() = correr { vm.ordenesCerradasPorMesero(ana).first() }.map { it.id }.toSet()

        // HOY is the default filter.
        assertTrue(hoy in ids())
        assertTrue(ayer !in ids())

        vm.setFiltro(FiltroFecha.SEMANA)
        val semana = ids()
        assertTrue(hoy in semana && enSemana in semana)
        assertTrue(semanaPasada !in semana)
        // Yesterday belongs to the week unless today is its first day.
        assertEquals(medianoche != inicioSemana, ayer in semana)

        // An 8-minute window from 10 to 2 minutes before the week starts encloses only the order
        // placed 5 minutes before.
        vm.setRangoPersonalizado(inicioSemana - 10 * 60_000, inicioSemana - 2 * 60_000)
        assertEquals(setOf(semanaPasada), ids())
    }

    @Test
    fun csv_unaSugerenciaConComaComillasYSaltoQuedaEnUnSoloCampo() {
        val id = PruebaApp.vincular()
        // Holds a comma, doubled quotes and a line break, each of which the export must quote so
        // the field stays whole.
        val sugerencia = "Más salsa, \"picante\"\npor favor"
        encuesta(id, "m1", "Ana, la nueva", "3", si = 4, sugerencia = sugerencia)
        val vm = ReportesViewModel(PruebaApp.app)

        // Joining with CRLF rebuilds the file text, so the parser sees the same line breaks a
        // shared file would contain.
        val filas = leerCsv(correr { vm.construirLineasCsvEncuestas() }.joinToString("\r\n"))
        // Picks the one data row by its leading date, which skips header and summary lines.
        val fila = filas.single { it.firstOrNull()?.matches(Regex("\\d{4}-.*")) == true }
        // Ten fields, with the waiter name at index 3 and the suggestion at index 9, both read
        // back intact.
        assertEquals(10, fila.size)
        assertEquals("Ana, la nueva", fila[3])
        assertEquals(sugerencia, fila[9])
    }

    // ── Helpers ────────────────────────────────────────────────────────────────────────────────

    /** A restaurant whose id is the signed-in administrator account, with a valid subscription. */
    private fun vincularComoAdministrador(plan: String = "RESTAURANTERO"): String {
        // A random address gives each test its own account and uid, which also serves as the
        // restaurant id.
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("admin-${UUID.randomUUID()}@prueba.mx", "secreta1")
        // Reads the signed-in user right after the create call returns.
        val id = auth.currentUser!!.uid
        // Written with commit rather than apply, so the values are on disk before the activity
        // launches.
        PruebaApp.app.getSharedPreferences("wesero_prefs", 0).edit()
            .putString("restaurante_id", id)
            .putString("nombre_restaurante", "La Prueba")
            .commit()
        PruebaApp.suscribir(id, plan)
        return id
    }

    /**
     * Same three-step path from the home screen that every hub-based test uses.
     */
    private fun abrirReportes() {
        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        clic("Reportes")
    }

    private fun restaurante(id: String): DocumentReference =
        Firebase.firestore.collection("restaurantes").document(id)

    private fun mesero(
        id: String, nombre: String, rol: String = "MESERO",
        codigo: String = (100000..999999).random().toString(), contrasena: String = ""
    ): String {
        // document() with no argument generates a new id, which becomes the waiter id returned to
        // the caller.
        val ref = restaurante(id).collection("meseros").document()
        ref.set(
            mapOf(
                "nombre" to nombre, "codigo" to codigo, "activo" to true,
                "fechaCreacion" to ahora, "rol" to rol, "contrasenaSupervisor" to contrasena
            )
        )
        return ref.id
    }

    /** A closed order with one line of [linea] (dish, quantity) at [precio] each. */
    private fun orden(
        id: String, meseroId: String, mesa: String, metodo: String, cierre: Long,
        linea: Pair<String, Long>, precio: Double
    ): String {
        // The order is always CERRADA and closes at cierre after opening a minute earlier, so date
        // filters act on fechaCierre.
        val ref = restaurante(id).collection("ordenes").document()
        ref.set(
            mapOf(
                "meseroId" to meseroId, "mesa" to mesa, "personas" to 2L, "estado" to "CERRADA",
                "fechaApertura" to cierre - 60_000, "fechaCierre" to cierre,
                "total" to linea.second * precio, "notas" to "", "metodoPago" to metodo,
                "paraLlevar" to false
            )
        )
        // The single detail line lives in the order's own detalles subcollection.
        ref.collection("detalles").document().set(
            mapOf(
                "platilloId" to "p-" + linea.first, "nombrePlatillo" to linea.first,
                "cantidad" to linea.second, "precioUnitario" to precio, "notas" to "",
                "restauranteId" to id, "tamanoNombre" to ""
            )
        )
        return ref.id
    }

    /** A survey whose first [si] answers are yes. */
    private fun encuesta(
        id: String, meseroId: String, meseroNombre: String, mesa: String, si: Int,
        sugerencia: String, timestamp: Long = ahora - 1_000
    ) {
        // The yes answers fill p1 to p4 in order: si = 2 sets only p1 and p2, si = 0 sets none,
        // and si of 4 or more sets all four.
        restaurante(id).collection("encuestas_satisfaccion").document().set(
            mapOf(
                "ordenId" to "o-$mesa", "mesa" to mesa, "meseroId" to meseroId,
                "meseroNombre" to meseroNombre, "p1AtencionAmable" to (si >= 1),
                "p2TiempoEsperaOk" to (si >= 2), "p3ComidaExpectativas" to (si >= 3),
                "p4Recomendaria" to (si >= 4), "sugerenciaMejora" to sugerencia,
                "timestamp" to timestamp, "restauranteId" to id
            )
        )
    }

    /**
     * Records are stored with both an epoch timestamp and a yyyy-MM-dd day in the default time
     * zone; automatic ones are tagged SISTEMA.
     */
    private fun registro(id: String, nombre: String, tipo: String, marca: Long, automatico: Boolean = false) {
        restaurante(id).collection("registros_asistencia").document().set(
            mapOf(
                "personalId" to "id-$nombre", "personalNombre" to nombre, "tipo" to tipo,
                "marcaEnMillis" to marca,
                "diaLocal" to java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date(marca)),
                "registradoPorRol" to if (automatico) "SISTEMA" else "ADMIN",
                "registradoPorId" to "", "registradoPorNombre" to "",
                "esCierreAutomatico" to automatico
            )
        )
    }

    /**
     * Local midnight of the day that contains ms, used as the start of a daily range.
     */
    private fun inicioDelDia(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Noon on the day dias days from now; negative values move into the past.
     */
    private fun mediodia(dias: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, dias)
        set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Runs [bloque] while the main looper (where the Firestore stand-in delivers its snapshots)
     * keeps turning on this test thread.
     */
    private fun <T> correr(bloque: suspend () -> T): T {
        // Null means not finished yet; Result carries either the value or the thrown exception
        // back to the test thread.
        val resultado = AtomicReference<Result<T>?>(null)
        // Unconfined runs the block on this thread until it first suspends, so later resumptions
        // happen as the looper is idled below.
        CoroutineScope(Dispatchers.Unconfined).launch { resultado.set(runCatching { bloque() }) }
        // A 10-second limit ends the wait; a block still unfinished then makes checkNotNull throw
        // "sin resultado".
        val limite = System.currentTimeMillis() + 10_000
        while (resultado.get() == null && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // getOrThrow rethrows any failure from the block, so assertions inside it surface as test
        // failures.
        return checkNotNull(resultado.get()) { "sin resultado" }.getOrThrow()
    }

    /** Waits for the share chooser and returns the shared file (found through its FileProvider URI). */
    private fun archivoCompartido(prefijo: String): Pair<File, String> {
        // Set inside the waitUntil lambda and only read after the condition turned true.
        var intent: Intent? = null
        compose.waitUntil(15_000) {
            // The export waits for Firestore snapshots, which the main looper delivers.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity consumes the intent, so a second export in the same test would
            // see only later starts.
            intent = shadowOf(PruebaApp.app).nextStartedActivity
            intent != null
        }
        // The outer intent must be a chooser that wraps an ACTION_SEND carrying the file as a
        // stream.
        val chooser = intent!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val envio = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        @Suppress("DEPRECATION")
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.belnovan.wesero.provider", uri.authority)
        // Rebuilds the path from the URI's last segment, which requires the provider to map
        // reportes under the cache directory with the file name unchanged.
        val archivo = File(File(PruebaApp.app.cacheDir, "reportes"), uri.lastPathSegment!!)
        assertTrue(archivo.name, archivo.name.startsWith(prefijo) && archivo.exists())
        return archivo to envio.type!!
    }

    /**
     * The trailing " /" keeps the /Type /Pages tree node from being counted as a page.
     */
    private fun paginas(pdf: ByteArray): Int =
        Regex("/Type /Page /").findAll(String(pdf, Charsets.ISO_8859_1)).count()

    /** RGB of the first page's image at page point (x, y), counted from the top left. */
    private fun pixelesDePagina(pdf: ByteArray): (Int, Int) -> IntArray {
        val texto = String(pdf, Charsets.ISO_8859_1)
        // Finds the first image XObject and captures its width and stream length; its data begins
        // right after the "stream" line.
        val cabecera = Regex("/Subtype /Image /Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n")
            .find(texto)!!
        val ancho = cabecera.groupValues[1].toInt()
        val inicio = cabecera.range.last + 1
        val datos = pdf.copyOfRange(inicio, inicio + cabecera.groupValues[3].toInt())
        // Inflates the stream and reads the result as rows of 3-byte RGB pixels.
        val rgb = ByteArrayOutputStream().also { InflaterInputStream(datos.inputStream()).copyTo(it) }.toByteArray()
        // Treats the page as 595 points wide, so escala is the whole number of pixels per point;
        // an image 1190 wide gives escala 2.
        val escala = ancho / 595
        return { x, y ->
            val i = ((y * escala) * ancho + x * escala) * 3
            intArrayOf(rgb[i].toInt() and 0xFF, rgb[i + 1].toInt() and 0xFF, rgb[i + 2].toInt() and 0xFF)
        }
    }

    /** RFC 4180 reader: quoted fields may hold commas, doubled quotes and line breaks. */
    private fun leerCsv(texto: String): List<List<String>> {
        val filas = mutableListOf<List<String>>()
        var fila = mutableListOf<String>()
        val campo = StringBuilder()
        var entreComillas = false
        var i = 0
        while (i < texto.length) {
            val c = texto[i]
            when {
                // Inside quotes a doubled quote becomes one literal quote; i is advanced an extra
                // step to skip its second half.
                entreComillas && c == '"' && texto.getOrNull(i + 1) == '"' -> { campo.append('"'); i++ }
                c == '"' -> entreComillas = !entreComillas
                // While quoted, commas and line breaks are kept as field text instead of
                // splitting.
                entreComillas -> campo.append(c)
                c == ',' -> { fila.add(campo.toString()); campo.clear() }
                // A bare carriage return outside quotes is dropped, so CRLF and LF rows parse the
                // same way.
                c == '\r' -> {}
                c == '\n' -> { fila.add(campo.toString()); campo.clear(); filas.add(fila); fila = mutableListOf() }
                else -> campo.append(c)
            }
            i++
        }
        // Adds a final row without a trailing newline; empty input or text ending in a newline
        // adds nothing, so no empty row appears.
        if (campo.isNotEmpty() || fila.isNotEmpty()) { fila.add(campo.toString()); filas.add(fila) }
        return filas
    }

    private fun clic(texto: String) {
        // Waits up to 5 seconds for a clickable node with this text, since screens load
        // asynchronously.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText(texto) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // Clicks the first match when several clickable nodes share the text.
        compose.onAllNodes(hasText(texto) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    private fun escribir(etiqueta: String, valor: String) {
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText(etiqueta)).fetchSemanticsNodes().isNotEmpty()
        }
        // onNode needs exactly one editable node with the label, or it fails.
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)
    }

    /**
     * Waits without asserting; waitUntil throws when the text never appears within ms.
     */
    private fun esperarTexto(texto: String, ms: Long = 10_000) {
        compose.waitUntil(ms) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        /**
         * One day in milliseconds, 86,400,000.
         */
        const val DIA = 24L * 3600 * 1000
    }
}
