/*
 * Drives the staff screens end to end under Robolectric: each test seeds Firestore and local
 * preferences, starts the app through PruebaApp.iniciar, taps and types through the Compose
 * semantics tree, and then checks both the screen and the stored staff documents. Rows are written
 * straight into restaurantes/{id}/meseros by alta and read back through meseros and doc, so
 * Firestore is the state the test body and the app share. The scenario stored by iniciar is closed
 * in cerrar after every test, and a system property is cleared there too.
 */
package com.belnovan.wesero.personal

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.belnovan.wesero.MainActivity
import com.belnovan.wesero.PruebaApp
import com.belnovan.wesero.screens.mesero.ScannerQrScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 10–13 (staff list, staff creation, supervisor, administrativo) and the QR scanner. */
@RunWith(RobolectricTestRunner::class)
class PersonalTest {
    /**
     * Created empty, so no activity runs until iniciar launches one through a scenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until iniciar runs, so cerrar skips the close when a test fails before starting the
     * app.
     */
    private var escenario: ActivityScenario<MainActivity>? = null

    @After
    fun cerrar() {
        // Cleared after every test so a value set by one test cannot carry into the next.
        System.clearProperty("wesero.camara.imagen")
        escenario?.close()
    }

    /**
     * Starts the app and remembers the scenario for cerrar; each call replaces the stored one.
     */
    private fun iniciar(): ActivityScenario<MainActivity> = PruebaApp.iniciar(compose).also { escenario = it }

    // ── Job 11 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun crearPersonal_rechazaNombreVacioYDaAlSupervisorCodigoQrYContrasena() {
        // The returned restaurant id is the administrator's uid, and it is also the parent of the
        // staff documents read below.
        val id = vincularComoAdministrador()
        iniciar()
        abrirGestionPersonal()
        compose.onNodeWithContentDescription("Nuevo personal").performClick()
        compose.waitForIdle()

        // Saving with the name still empty must show the error and write nothing, which the empty
        // collection confirms.
        clic("GUARDAR Y GENERAR QR")
        compose.onNodeWithText("El nombre no puede estar vacío").assertExists()
        assertTrue(meseros(id).isEmpty())

        clic("Supervisor")
        escribir("Nombre", "Luis")
        clic("GUARDAR Y GENERAR QR")
        // Firestore is read only after the confirmation appears.
        esperarTexto("Personal creado")

        // single fails unless exactly one document exists, so a rejected first save that still
        // wrote a row would be caught here.
        val luis = meseros(id).single()
        val codigo = luis.getString("codigo")!!
        val contrasena = luis.getString("contrasenaSupervisor")!!
        // The generated code must be exactly six digits: 048213 passes, while 48213 or 4821A
        // fails.
        assertTrue(codigo.matches(Regex("\\d{6}")))
        assertEquals("SUPERVISOR", luis.getString("rol"))
        assertTrue(contrasena.isNotBlank())
        compose.onNodeWithText(codigo).assertExists()
        compose.onNodeWithText(contrasena).assertExists()
        // The QR drawn in the dialog decodes to the code.
        assertEquals(codigo, PruebaApp.leerQrDeLaVentana(compose))

        // Closing the dialog returns to the list, whose counter reads 1 after one creation.
        clic("Listo")
        esperarTexto("1 registrados")
        compose.onNodeWithText("Luis").assertExists()
    }

    // ── Job 10 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun gestionPersonal_desactivaActivaEliminaYRegeneraContrasena() {
        val id = vincularComoAdministrador()
        // Seeded straight into Firestore with fixed codes; the returned document ids let the test
        // read each row back later.
        val ana = alta(id, "Ana", "111111", "MESERO")
        val eva = alta(id, "Eva", "333333", "ADMINISTRATIVO")
        val luis = alta(id, "Luis", "222222", "SUPERVISOR", contrasena = "vieja-clave")
        iniciar()
        abrirGestionPersonal()
        esperarTexto("3 registrados")

        // Rows are ordered by name: Ana, Eva, Luis.
        compose.onAllNodes(hasText("Desactivar") and hasClickAction())[0].performClick()
        // The confirm button has the same label as the row buttons, so it is picked by having a
        // dialog ancestor.
        compose.onNode(hasText("Desactivar") and hasAnyAncestor(isDialog())).performClick()
        esperarTexto("Inactivo")
        // Index 0 was the first row in name order, so the MESERO row is the one expected to be
        // inactive.
        assertFalse(doc(id, ana).getBoolean("activo")!!)

        // After deactivation that row offers Activar; Firestore is polled for up to 5 s instead of
        // being read once.
        clic("Activar")
        compose.waitUntil(5_000) { doc(id, ana).getBoolean("activo") == true }

        // Index 1 is the second row in name order, the ADMINISTRATIVO row, which the doc check
        // then expects to be deleted.
        compose.onAllNodes(hasText("Eliminar") and hasClickAction())[1].performClick()
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        esperarTexto("2 registrados")
        assertFalse(doc(id, eva).exists())

        clic("Regenerar contraseña")
        esperarTexto("Nueva contraseña asignada")
        // Only the SUPERVISOR row is checked: its stored password must differ from the seeded one,
        // and the new value must be on screen.
        val nueva = doc(id, luis).getString("contrasenaSupervisor")!!
        assertNotEquals("vieja-clave", nueva)
        compose.onNodeWithText(nueva).assertExists()
    }

    // ── Job 12 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun supervisor_entraConCodigoYContrasenaYCambiaLaSuya() {
        val id = PruebaApp.vincular()
        val luis = alta(id, "Luis", "482913", "SUPERVISOR", contrasena = "provisional")
        iniciar()
        abrirLoginSupervisor()
        // The idle result is not the "deactivated" one.
        compose.onNodeWithText("Tu cuenta está desactivada.").assertDoesNotExist()

        entrarComoSupervisor("482913", "provisional")
        // The change-password option appearing is taken as the sign of an accepted login.
        esperarTexto("Cambiar mi contraseña")
        compose.onNodeWithText("Luis").assertExists()

        clic("Cambiar mi contraseña")
        escribir("Contraseña actual", "provisional")
        escribir("Nueva contraseña", "nueva1")
        escribir("Confirmar nueva contraseña", "nueva1")
        clic("Guardar")
        // Polls for up to 5 s until the stored password equals the value entered in both
        // new-password fields.
        compose.waitUntil(5_000) { doc(id, luis).getString("contrasenaSupervisor") == "nueva1" }

        // After logging out, the same code must sign in with the new password.
        clic("Cerrar sesión")
        esperarTexto("ADMINISTRADOR")
        abrirLoginSupervisor()
        entrarComoSupervisor("482913", "nueva1")
        esperarTexto("Cambiar mi contraseña")
    }

    @Test
    fun supervisor_contrasenaIncorrectaYCodigoDesconocidoSeRechazan() {
        val id = PruebaApp.vincular()
        alta(id, "Luis", "482913", "SUPERVISOR", contrasena = "provisional")
        iniciar()
        abrirLoginSupervisor()

        // A known code with a wrong password and an unknown code give two different messages, and
        // neither opens the supervisor area.
        entrarComoSupervisor("482913", "otra")
        esperarTexto("Contraseña incorrecta.")

        entrarComoSupervisor("999999", "provisional")
        esperarTexto("Código incorrecto o no es un supervisor.")
        compose.onNodeWithText("Cambiar mi contraseña").assertDoesNotExist()
    }

    @Test
    fun supervisor_siLaLicenciaVenceSeQuedaEnElLogin() {
        val id = PruebaApp.vincular()
        alta(id, "Luis", "482913", "SUPERVISOR", contrasena = "provisional")
        iniciar()
        abrirLoginSupervisor()
        // The licence expires while the login is open.
        PruebaApp.suscribir(id, "RESTAURANTERO", dias = -1)

        // Sign-in must then show the licence message and leave the user on the login.
        entrarComoSupervisor("482913", "provisional")
        esperarTexto(
            "Este restaurante no tiene una licencia Wesero activa. " +
                "El administrador debe activarla en Administrador \u2192 Mi licencia."
        )
        compose.onNodeWithText("Cambiar mi contraseña").assertDoesNotExist()
    }

    @Test
    fun supervisor_elCodigoSeLlenaEscaneandoSuQr() {
        val id = PruebaApp.vincular()
        alta(id, "Luis", "482913", "SUPERVISOR", contrasena = "provisional")
        PruebaApp.camaraViendo("482913")
        iniciar()
        abrirLoginSupervisor()

        clic("ESCANEAR QR DEL ADMINISTRADOR")
        // hasEditableText matches the field's value exactly, not its label; the title check then
        // shows the scan only filled the field and did not sign in.
        esperarCamara { compose.onAllNodes(hasEditableText("482913")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Acceso supervisor").assertExists()
    }

    // ── Job 13 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun administrativo_entraConPinYConQrYSaleAlMenu() {
        val id = PruebaApp.vincular()
        alta(id, "Eva", "551177", "ADMINISTRATIVO")
        iniciar()

        abrirLoginAdministrativo()
        // First the PIN path, then sign-out, then the QR path for the same six-digit code.
        escribir("Código secundario (PIN)", "551177")
        clic("INGRESAR")
        esperarTexto("Salir")
        compose.onNodeWithText("Eva").assertExists()
        clic("Salir")
        esperarTexto("ADMINISTRADOR")

        // The QR path is set up only after the first session ends, and reaching Salir again shows
        // the scan alone signs in.
        PruebaApp.camaraViendo("551177")
        abrirLoginAdministrativo()
        clic("Escanear mi código QR")
        esperarCamara { compose.onAllNodes(hasText("Salir")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Eva").assertExists()
    }

    @Test
    fun personalInactivoNoPuedeEntrar() {
        val id = PruebaApp.vincular()
        // Same code as the active case but stored with activo false; it must get the wrong-code
        // message and never reach the menu.
        alta(id, "Eva", "551177", "ADMINISTRATIVO", activo = false)
        iniciar()

        abrirLoginAdministrativo()
        escribir("Código secundario (PIN)", "551177")
        clic("INGRESAR")
        esperarTexto("Código incorrecto o rol distinto a administrativo.")
        compose.onNodeWithText("Salir").assertDoesNotExist()
    }

    // ── The scanner ────────────────────────────────────────────────────────────────────────────
    @Test
    fun escaner_entregaExactamenteElTextoDelQrUnaSolaVez() {
        // The payload holds line breaks, so the assertion also checks that they arrive unchanged.
        val texto = "WESERO\n654321\nLa Prueba"
        PruebaApp.camaraViendo(texto)
        val leidos = mutableListOf<String>()
        val actividad = iniciar()
        // Replaces the activity's content with the scanner alone, so the callback collects every
        // code it hands on.
        actividad.onActivity { it.setContent { ScannerQrScreen(onCodigo = { leidos += it }, onVolver = {}) } }

        esperarCamara { leidos.isNotEmpty() }
        // Later frames show the same code again; it is not handed on twice.
        Thread.sleep(1_000)
        compose.waitForIdle()
        // Exactly one entry, equal to the whole text.
        assertEquals(listOf(texto), leidos)
    }

    // ── Helpers ────────────────────────────────────────────────────────────────────────────────

    /** A restaurant whose id is the signed-in administrator account, with a valid subscription. */
    private fun vincularComoAdministrador(): String {
        val auth = FirebaseAuth.getInstance()
        // The random address keeps the accounts of different tests apart; the new user is read
        // through currentUser on the next line.
        auth.createUserWithEmailAndPassword("admin-${UUID.randomUUID()}@prueba.mx", "secreta1")
        val id = auth.currentUser!!.uid
        // commit writes synchronously, so the app started afterwards already sees the restaurant
        // id and name.
        PruebaApp.app.getSharedPreferences("wesero_prefs", 0).edit()
            .putString("restaurante_id", id)
            .putString("nombre_restaurante", "La Prueba")
            .commit()
        PruebaApp.suscribir(id, "RESTAURANTERO")
        return id
    }

    /**
     * Each clic waits for its own target, so no extra waiting is needed between these steps.
     */
    private fun abrirGestionPersonal() {
        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        clic("Gestionar personal")
    }

    private fun abrirLoginSupervisor() {
        clic("ADMINISTRADOR")
        clic("Supervisor")
        esperarTexto("Acceso supervisor")
    }

    private fun abrirLoginAdministrativo() {
        clic("ADMINISTRADOR")
        clic("Administrativo")
        esperarTexto("Área administrativa")
    }

    private fun entrarComoSupervisor(codigo: String, contrasena: String) {
        escribir("Código de supervisor", codigo)
        escribir("Contraseña", contrasena)
        clic("INGRESAR")
    }

    private fun coleccion(id: String): CollectionReference =
        Firebase.firestore.collection("restaurantes").document(id).collection("meseros")

    /**
     * Writes one staff document with a generated id and returns that id; contrasena defaults to
     * empty and activo to true, so non-supervisor rows carry an empty password field.
     */
    private fun alta(
        id: String, nombre: String, codigo: String, rol: String,
        contrasena: String = "", activo: Boolean = true
    ): String {
        val ref = coleccion(id).document()
        ref.set(
            mapOf(
                "nombre" to nombre, "codigo" to codigo, "activo" to activo,
                "fechaCreacion" to System.currentTimeMillis(), "rol" to rol,
                "contrasenaSupervisor" to contrasena
            )
        )
        return ref.id
    }

    private fun meseros(id: String): List<DocumentSnapshot> = coleccion(id).get().result.documents

    private fun doc(id: String, meseroId: String): DocumentSnapshot =
        coleccion(id).document(meseroId).get().result

    /**
     * Matches only the field's current value, and only an exact match, so a label with the same
     * words does not count.
     */
    private fun hasEditableText(valor: String) =
        SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(valor))

    /**
     * Waits up to 5 s for a clickable node with exactly this text, clicks the first one in tree
     * order, then lets the UI settle; if none appears in time, waitUntil fails the test.
     */
    private fun clic(texto: String) {
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText(texto) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(hasText(texto) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    /**
     * onNode needs exactly one field with this label, and SetText replaces the whole value instead
     * of appending to it.
     */
    private fun escribir(etiqueta: String, valor: String) {
        // SetText without focusing the field: a focused field's cursor keeps a dialog window busy.
        compose.onNode(hasSetTextAction() and hasText(etiqueta))
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(valor)) }
    }

    /**
     * Any node counts, clickable or not; after 5 s the wait fails the test.
     */
    private fun esperarTexto(texto: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Waits for the stand-in camera's frames, which come from another thread: sleeping between checks
     * leaves it the CPU that a busy waitUntil would take.
     */
    private fun esperarCamara(condicion: () -> Boolean) {
        // At most 75 rounds with 200 ms sleeps, about 15 s in all, before failing; the condition
        // is checked after each idle wait.
        repeat(75) {
            compose.waitForIdle()
            if (condicion()) return
            Thread.sleep(200)
        }
        throw AssertionError("La cámara no entregó el código")
    }
}
