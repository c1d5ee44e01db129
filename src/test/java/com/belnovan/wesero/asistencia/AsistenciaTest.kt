/*
 * Robolectric tests for attendance control. One test checks the rule for which record may come
 * next, and the others drive the UI to check what reaches Firestore. The UI flows seed staff and
 * records through FirestoreService and link the restaurant before calling iniciar. They then
 * launch MainActivity through PruebaApp and reach the attendance screen by clicking visible
 * labels. They check both the rendered cards and the records stored for the day. Scanning flows
 * feed the camera a code with PruebaApp.camaraViendo. cerrar clears that camera property and
 * closes the activity scenario after every test. The helpers wait on semantics nodes with
 * timeouts, so a missing node fails the test with a timeout instead of passing silently.
 */
package com.belnovan.wesero.asistencia

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.belnovan.wesero.MainActivity
import com.belnovan.wesero.PruebaApp
import com.belnovan.wesero.data.FirestoreService
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia.ENTRADA_DESCANSO
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia.ENTRADA_JORNADA
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia.SALIDA_DESCANSO
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia.SALIDA_JORNADA
import com.belnovan.wesero.viewmodels.AsistenciaViewModel
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 29–30: attendance control and QR registration. */
@RunWith(RobolectricTestRunner::class)
class AsistenciaTest {
    /**
     * The empty rule launches no activity of its own; iniciar starts MainActivity, and this rule
     * only queries and drives its semantics tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Stays null in a test that never calls iniciar, such as the sequence-rule test, which is why
     * cerrar closes it through a safe call.
     */
    private var escenario: ActivityScenario<MainActivity>? = null

    @After
    fun cerrar() {
        // System properties last for the whole JVM, so a camera image set by one test would
        // otherwise still be seen by the tests that run after it.
        System.clearProperty("wesero.camara.imagen")
        escenario?.close()
    }

    // ── Regla de secuencia ───────────────────────────────────────────────────────────────────
    @Test
    fun laSecuenciaDelDiaDecideLosRegistrosPermitidos() {
        // Only the type of each record is set, so every case exercises the rule purely on the
        // order of types, with no times or people involved.
        fun tras(vararg tipos: TipoRegistroAsistencia) =
            AsistenciaViewModel.tiposPermitidosSiguientes(tipos.map { RegistroAsistencia(tipo = it) })
        // With no records yet, the only allowed record is the shift entry.
        assertEquals(listOf(ENTRADA_JORNADA), tras())
        assertEquals(listOf(SALIDA_DESCANSO, SALIDA_JORNADA), tras(ENTRADA_JORNADA))
        // Once the worker is out on a break, the only next step is the return from the break.
        assertEquals(listOf(ENTRADA_DESCANSO), tras(ENTRADA_JORNADA, SALIDA_DESCANSO))
        // After returning from a break, the same two choices come back as right after the shift
        // entry.
        assertEquals(listOf(SALIDA_DESCANSO, SALIDA_JORNADA), tras(ENTRADA_JORNADA, SALIDA_DESCANSO, ENTRADA_DESCANSO))
        // Once the shift exit is recorded, nothing more is allowed that day.
        assertEquals(emptyList<TipoRegistroAsistencia>(), tras(ENTRADA_JORNADA, SALIDA_JORNADA))
    }

    // ── Job 29 ───────────────────────────────────────────────────────────────────────────────
    @Test
    fun elControlMuestraLosRegistrosDeHoyEnOrdenYCierraLosDiasAnteriores() {
        // The administrator's uid is the restaurant id, so this service reads and writes the same
        // documents the screen uses.
        val id = vincularComoAdministrador()
        val servicio = FirestoreService(id)
        val hoy = LocalDate.now()
        val ayer = hoy.minusDays(1)
        runBlocking {
            val ana = servicio.agregarMesero(Mesero(nombre = "Ana", codigo = "135790", rol = RolPersonal.MESERO))
            // Yesterday gets only an entry, which leaves an open day that the attendance screen is
            // expected to close by itself.
            servicio.agregarRegistroAsistencia(registro(ana, ayer, 9, ENTRADA_JORNADA, "Luis", "SUPERVISOR"))
            // Stored out of order: the card shows them by time.
            servicio.agregarRegistroAsistencia(registro(ana, hoy, 13, SALIDA_DESCANSO, "Luis", "SUPERVISOR"))
            // The 09:00 entry is written after the 13:00 break exit.
            servicio.agregarRegistroAsistencia(registro(ana, hoy, 9, ENTRADA_JORNADA, "Administrador", "ADMIN"))
        }
        iniciar()
        // After the app launches but before the attendance screen opens, yesterday still has its
        // single record. So the automatic close is tied to opening the control screen, not to
        // starting the app.
        assertEquals(1, runBlocking { servicio.registrosAsistenciaDelDiaSync(ayer.toString()) }.size)

        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        clic("Control de asistencia")

        // The count covers only today's two records; yesterday's entry and its automatic exit do
        // not add to it.
        esperarTexto("2 etapas")
        compose.onNodeWithText("Ana").assertExists()
        compose.onNodeWithText("Etapa 1 de 2").assertExists()
        // The first page is the 09:00 entry; the 13:00 break is the next page, to its right.
        val x = { hora: String -> compose.onNodeWithText(hora).fetchSemanticsNode().positionInRoot.x }
        assertTrue(x("09:00") < x("13:00"))
        // The visible first page credits the 09:00 entry to the name and role it was stored with.
        compose.onNodeWithText("Registró: Administrador (ADMIN)").assertExists()

        // The open day before was closed when the screen started.
        val ayerRegistros = runBlocking { servicio.registrosAsistenciaDelDiaSync(ayer.toString()) }
        // The close appends a SALIDA_JORNADA after yesterday's entry, giving the two-type sequence
        // that counts as a complete day.
        assertEquals(listOf(ENTRADA_JORNADA, SALIDA_JORNADA), ayerRegistros.map { it.tipo })
        // The appended exit is flagged as automatic and credited to the SISTEMA role rather than
        // to a person.
        assertTrue(ayerRegistros.last().esCierreAutomatico)
        assertEquals("SISTEMA", ayerRegistros.last().registradoPorRol)
    }

    // ── Job 30 ───────────────────────────────────────────────────────────────────────────────
    @Test
    fun elQrDelPersonalOfreceElSiguienteRegistroYLoGuarda() {
        val id = vincularComoAdministrador()
        val servicio = FirestoreService(id)
        // The id returned for Ana is what the per-person query below needs.
        val ana = runBlocking { servicio.agregarMesero(Mesero(nombre = "Ana", codigo = "135790", rol = RolPersonal.MESERO)) }
        // The camera will report Ana's staff code when the scanner opens.
        PruebaApp.camaraViendo("135790")
        iniciar()
        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        clic("Control de asistencia")

        // A recognised code opens a dialog titled with the staff member's name.
        clic("Escanear")
        esperarDialogo("Ana")
        // Ana has nothing today, so the dialog offers only what the sequence rule allows for an
        // empty day.
        assertEquals(listOf("Entrada (jornada)"), opcionesDelDialogo())
        clicEnDialogo("Entrada (jornada)")
        // The dialog disappears after a choice is made, so the wait finishes before the stored
        // records are read.
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        val hoy = runBlocking { servicio.registrosAsistenciaDePersonalEnDiaSync(ana, LocalDate.now().toString()) }
        assertEquals(listOf(ENTRADA_JORNADA), hoy.map { it.tipo })
        // The administrator is logged in through the admin panel, so the record carries that name
        // and the ADMIN role.
        assertEquals("Administrador", hoy[0].registradoPorNombre)
        assertEquals("ADMIN", hoy[0].registradoPorRol)

        // The scanner hands each code on once while it is open: scan again from the control screen.
        compose.onNodeWithContentDescription("Volver").performClick()
        // Back on the control screen, Ana's card now shows one stage, which confirms the return
        // happened before scanning again.
        esperarTexto("1 etapa")
        clic("Escanear")
        esperarDialogo("Ana")
        // After a shift entry the dialog offers the break exit and the shift exit, matching the
        // sequence rule.
        assertEquals(listOf("Salida a descanso", "Salida (jornada)"), opcionesDelDialogo())
        clicEnDialogo("Salida (jornada)")
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithContentDescription("Volver").performClick()
        // The entry plus the exit make two stages.
        esperarTexto("2 etapas")
        clic("Escanear")
        // With the shift closed the rule allows nothing, so the dialog shows a completed-day
        // notice instead of record buttons.
        esperarDialogo("Jornada completa")
        compose.onNodeWithText("Ana ya tiene la salida de jornada registrada hoy.").assertExists()
    }

    @Test
    fun unCodigoQueNoEsDelPersonalMuestraElAvisoDeCodigoInvalido() {
        vincularComoAdministrador()
        // No staff member is seeded in this test, so this code matches nobody.
        PruebaApp.camaraViendo("999999")
        iniciar()
        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        clic("Control de asistencia")
        clic("Escanear")
        esperarDialogo("No se reconoció el código")
    }

    // ── Job 29, ruta del supervisor ─────────────────────────────────────────────────────────
    @Test
    fun desdeElPanelDelSupervisorElRegistroQuedaANombreDelSupervisor() {
        // The restaurant is linked with PruebaApp.vincular instead of an administrator account,
        // and entry goes through the supervisor login.
        val id = PruebaApp.vincular()
        val servicio = FirestoreService(id)
        // The block's value is its last expression, the id returned for Luis, which the stored
        // record must reference.
        val luis = runBlocking {
            servicio.agregarMesero(Mesero(nombre = "Ana", codigo = "135790", rol = RolPersonal.MESERO))
            servicio.agregarMesero(
                Mesero(nombre = "Luis", codigo = "482913", rol = RolPersonal.SUPERVISOR, contrasenaSupervisor = "clave1")
            )
        }
        PruebaApp.camaraViendo("135790")
        iniciar()
        clic("ADMINISTRADOR")
        clic("Supervisor")
        // Each field is found by its label text combined with a set-text action, so plain labels
        // elsewhere on screen are not matched.
        compose.onNode(hasSetTextAction() and hasText("Código de supervisor")).performTextInput("482913")
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput("clave1")
        clic("INGRESAR")
        // Waits for the supervisor panel to show the attendance button before clicking it.
        esperarTexto("Control de asistencia")
        clic("Control de asistencia")

        clic("Escanear")
        esperarDialogo("Ana")
        clicEnDialogo("Entrada (jornada)")
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Volver").performClick()
        // After returning, the card credits the entry to Luis with the SUPERVISOR role.
        esperarTexto("Registró: Luis (SUPERVISOR)")

        // single() fails unless exactly one record exists today, so no other record may have been
        // written.
        val registro = runBlocking { servicio.registrosAsistenciaDelDiaSync(LocalDate.now().toString()) }.single()
        // The record holds the supervisor's id, not only his name.
        assertEquals(luis, registro.registradoPorId)
    }

    // ── Apoyo ────────────────────────────────────────────────────────────────────────────────

    private fun iniciar() {
        // Kept so that cerrar can close the activity after the test.
        escenario = PruebaApp.iniciar(compose)
    }

    /** El restaurante es la cuenta del administrador (id = uid), vinculado y con licencia. */
    private fun vincularComoAdministrador(): String {
        // A random address gives every test a new account, so each test gets its own uid and its
        // own restaurant documents.
        val uid = Firebase.auth
            .createUserWithEmailAndPassword("admin-${UUID.randomUUID()}@prueba.mx", "secreta1")
            .result.user!!.uid
        // commit() writes the preferences synchronously, so the restaurant id and name are in
        // place before iniciar launches the app.
        PruebaApp.app.getSharedPreferences("wesero_prefs", 0).edit()
            .putString("restaurante_id", uid)
            .putString("nombre_restaurante", "La Prueba")
            .commit()
        // The RESTAURANTERO plan is used because, per the capability tests, it is the plan that
        // enables attendance control.
        PruebaApp.suscribir(uid, "RESTAURANTERO")
        return uid
    }

    /**
     * Builds a record for Ana at the given hour in the system zone. For example, (hoy, 13) yields
     * the epoch millis of today's 13:00 local time.
     */
    private fun registro(
        personalId: String, dia: LocalDate, hora: Int, tipo: TipoRegistroAsistencia, por: String, rol: String
    ) = RegistroAsistencia(
        personalId = personalId,
        personalNombre = "Ana",
        tipo = tipo,
        marcaEnMillis = dia.atTime(hora, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        diaLocal = dia.toString(),
        registradoPorRol = rol,
        registradoPorNombre = por
    )

    /** Clicks the first clickable node with [texto], scrolled into view when it sits in a scrolling list. */
    private fun clic(texto: String) {
        // Waits up to 5 s for a clickable node with the text; waitUntil throws on timeout, which
        // fails the test.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText(texto) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // Takes the first match only, so the label must be unique or the wanted node must come
        // first.
        val nodo = compose.onAllNodes(hasText(texto) and hasClickAction())[0]
        // performScrollTo throws when the node has no scrollable parent; runCatching ignores that
        // so plain screens still work.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
        // Lets recomposition and navigation settle before the next step.
        compose.waitForIdle()
    }

    private fun esperarTexto(texto: String) {
        // Uses a longer 10 s limit for texts that depend on Firestore data arriving.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Only nodes inside a dialog count, so text on the screen behind it, such as Ana's name on her
     * card, cannot satisfy the wait.
     */
    private fun esperarDialogo(texto: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(texto) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun clicEnDialogo(texto: String) {
        // onNode needs exactly one match inside the dialog, otherwise the click fails.
        compose.onNode(hasText(texto) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    /** The record types the open dialog offers (its buttons other than "Cerrar"). */
    private fun opcionesDelDialogo(): List<String> =
        TipoRegistroAsistencia.entries.map { it.etiqueta() }.filter { etiqueta ->
            compose.onAllNodes(hasText(etiqueta) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        }
}
