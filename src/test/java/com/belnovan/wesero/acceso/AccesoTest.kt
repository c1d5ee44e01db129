/*
 * Drives MainActivity by its visible texts through Compose semantics, then checks the outcome in
 * preferences, Firebase Auth, Firestore and the process state. Each test first seeds what it
 * needs: an email account, a linked restaurant id, a subscription or a registered restaurant code.
 * It then calls iniciar, which launches the activity and waits past the splash, and clicks through
 * the screens. cerrar closes the activity after every test. reinicioPedido reports whether the app
 * killed its own process, which these tests read as the restart it requests after linking or
 * unlinking.
 */
package com.belnovan.wesero.acceso

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.view.View
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnovan.wesero.MainActivity
import com.belnovan.wesero.PruebaApp
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.FirestoreService
import com.belnovan.wesero.viewmodels.AuthViewModel
import com.belnovan.wesero.viewmodels.EstadoAuth
import com.belnovan.wesero.viewmodels.SuscripcionViewModel
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowServiceManager

/** Issue 3: admin account, device linking, restaurant code, licence and admin panel (jobs 2–9). */
@RunWith(RobolectricTestRunner::class)
class AccesoTest {
    /**
     * An empty rule because each test launches the activity itself through ActivityScenario; the
     * rule only supplies finders and the clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: RestauranteApp get() = ApplicationProvider.getApplicationContext()

    /**
     * A fresh address on each call, so account creation only meets an existing account where a
     * test makes one on purpose.
     */
    private fun correoNuevo() = "admin-${UUID.randomUUID()}@prueba.mx"

    /**
     * Substring match, so "ADMINISTRADOR" also finds longer labels; the finder still fails if more
     * than one node matches.
     */
    private fun texto(t: String): SemanticsNodeInteraction = compose.onNodeWithText(t, substring = true)

    private fun clic(t: String) {
        val nodo = texto(t)
        // Scrolling fails for a node outside any scrollable container; that failure is ignored so
        // the click still happens.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
        // Waits so the next finder sees the screen recomposed after the click.
        compose.waitForIdle()
    }

    /** Types into the text field whose label is [etiqueta]. */
    private fun escribir(etiqueta: String, valor: String) {
        // hasText is an exact match here, which tells "Contraseña" on the login form apart from
        // "Contraseña (mín. 6 caracteres)" on the sign-up form.
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)
    }

    /**
     * True once Robolectric has recorded a kill of this process's own pid.
     */
    private fun reinicioPedido() = ShadowProcess.wasKilled(Process.myPid())

    /**
     * The restaurant's administrator signed in on its own device: an email account whose uid is the
     * linked restaurant id; with [plan], the subscription the licence server would write.
     */
    private fun adminVinculado(plan: String?, nombre: String = "La Fonda"): String {
        // result is read without waiting, so the in-memory task must already be complete here, or
        // the call throws.
        val uid = Firebase.auth.createUserWithEmailAndPassword(correoNuevo(), "secreta1").result.user!!.uid
        // The restaurant id is the admin's uid, the same link that the account-creation test
        // asserts.
        app.preferences.restauranteId = uid
        app.preferences.nombreRestaurante = nombre
        if (plan != null) PruebaApp.suscribir(uid, plan)
        return uid
    }

    private lateinit var escenario: ActivityScenario<MainActivity>

    private fun iniciar() {
        escenario = PruebaApp.iniciar(compose)
    }

    /** Closing the activity also unbinds the stand-in camera, whose frames would reach the next test. */
    @After
    fun cerrar() {
        // Tests that fail before iniciar never set escenario, hence the guard.
        if (::escenario.isInitialized) escenario.close()
    }

    /**
     * Expects a device already linked and signed in as admin; the final assertion fails otherwise.
     */
    private fun abrirPanel() {
        iniciar()
        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        texto("Panel Administrador").assertIsDisplayed()
    }

    // ── Job 2: register a restaurant ────────────────────────────────────────────

    @Test
    fun crearCuentaRegistraElRestauranteYReiniciaVinculado() {
        val correo = correoNuevo()
        iniciar()
        clic("ADMINISTRADOR")
        clic("Correo o Google")
        clic("Crear cuenta")
        escribir("Nombre del restaurante", "Tacos Lupita")
        escribir("Correo electrónico", correo)
        escribir("Contraseña (mín. 6 caracteres)", "secreta1")
        escribir("Confirmar contraseña", "secreta1")
        clic("CREAR MI RESTAURANTE")

        // After registration the current user is the new email account, and its uid becomes the
        // restaurant id.
        val uid = Firebase.auth.currentUser!!.uid
        assertEquals(correo, Firebase.auth.currentUser!!.email)
        assertEquals(uid, app.preferences.restauranteId)
        assertEquals("Tacos Lupita", app.preferences.nombreRestaurante)
        val codigo = app.preferences.codigoRestaurante
        assertEquals(6, codigo.length)
        // The 6-character code is also registered globally, keyed by the code itself, pointing
        // back to the uid and the name.
        val global = Firebase.firestore.collection("codigos_restaurante").document(codigo).get().result
        assertEquals(uid, global.getString("restauranteId"))
        assertEquals("Tacos Lupita", global.getString("nombre"))
        assertTrue(reinicioPedido())
        // Besides the kill, the app restarts itself by starting MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun unCorreoYaRegistradoSeRechaza() {
        val correo = correoNuevo()
        // Registers the email first, so the form's attempt meets a duplicate.
        Firebase.auth.createUserWithEmailAndPassword(correo, "otraClave9").result
        iniciar()
        clic("ADMINISTRADOR")
        clic("Correo o Google")
        clic("Crear cuenta")
        escribir("Nombre del restaurante", "Otro")
        escribir("Correo electrónico", correo)
        escribir("Contraseña (mín. 6 caracteres)", "secreta1")
        escribir("Confirmar contraseña", "secreta1")
        clic("CREAR MI RESTAURANTE")
        texto("Este correo ya está registrado").assertIsDisplayed()
        assertNull(app.preferences.restauranteId)
        assertFalse(reinicioPedido())
    }

    @Test
    fun unaContrasenaCortaSeRechaza() {
        iniciar()
        clic("ADMINISTRADOR")
        clic("Correo o Google")
        clic("Crear cuenta")
        escribir("Nombre del restaurante", "Corto")
        escribir("Correo electrónico", correoNuevo())
        escribir("Contraseña (mín. 6 caracteres)", "abc12")
        escribir("Confirmar contraseña", "abc12")
        // A 5-character password keeps the button disabled.
        texto("CREAR MI RESTAURANTE").assertIsNotEnabled()
        // The keyboard's Done does not send it either, nor a confirmation that differs.
        escribir("Contraseña (mín. 6 caracteres)", "9")
        compose.onNode(hasSetTextAction() and hasText("Confirmar contraseña")).performImeAction()
        compose.waitForIdle()
        assertNull(app.preferences.restauranteId)
        assertFalse(reinicioPedido())

        // The sign-in service refuses it too, with the app's message.
        val vm = AuthViewModel(app)
        // Calling the ViewModel directly skips the form's checks, so this rejection comes from the
        // sign-in service and is mapped to the app's message.
        vm.registrar(correoNuevo(), "abc12", "Corto", app)
        // Runs whatever the registration posted to the main looper before estado is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EstadoAuth.Error("La contraseña debe tener mínimo 6 caracteres"), vm.estado.value)
    }

    // ── Job 3: log in by email ──────────────────────────────────────────────────

    @Test
    fun elAdministradorEntraConCorreoAlPanelDeSuRestaurante() {
        val correo = correoNuevo()
        val uid = Firebase.auth.createUserWithEmailAndPassword(correo, "secreta1").result.user!!.uid
        // Leaves only an anonymous session, so the email login below really has to sign in.
        Firebase.auth.signOut()
        Firebase.auth.signInAnonymously() // the device's own anonymous session, as at every start
        app.preferences.restauranteId = uid
        PruebaApp.suscribir(uid, "RESTAURANTERO")
        iniciar()
        clic("ADMINISTRADOR")
        clic("Correo o Google")
        escribir("Correo electrónico", correo)
        escribir("Contraseña", "mala123")
        clic("INGRESAR")
        // A wrong password shows the error and does not restart the app.
        texto("Correo o contraseña incorrectos").assertIsDisplayed()

        // Clears the field first, because performTextInput appends to the existing text.
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextClearance()
        escribir("Contraseña", "secreta1")
        clic("INGRESAR")
        texto("Panel Administrador").assertIsDisplayed()
        // The device is already linked to this uid, so a correct login goes straight to the panel
        // with no restart.
        assertFalse(reinicioPedido())
        // Its restaurant code was registered on the way.
        assertTrue(runBlocking { FirestoreService.codigoExisteGlobal(app.preferences.codigoRestaurante) })
    }

    @Test
    fun volverAEntrarEnUnDispositivoDesvinculadoNoBorraElNombre() {
        val correo = correoNuevo()
        val uid = Firebase.auth.createUserWithEmailAndPassword(correo, "secreta1").result.user!!.uid
        Firebase.auth.signOut()
        Firebase.auth.signInAnonymously() // the unlinked device's own session
        iniciar()
        clic("ADMINISTRADOR")
        clic("Correo o Google")
        escribir("Correo electrónico", correo)
        escribir("Contraseña", "secreta1")
        clic("INGRESAR")
        // The device was unlinked, so a successful login links it and requests a restart.
        assertTrue(reinicioPedido())
        // Closes the first activity before relaunching, since the kill is only recorded and
        // nothing is actually restarted.
        escenario.close()
        iniciar() // the restarted app: linked to the restaurant, with no name stored
        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        val config = Firebase.firestore.collection("restaurantes").document(uid)
            .collection("config").document("restaurante").get().result
        // Entering the panel after the restart must still leave a non-blank name in the
        // restaurant's config document, even though none was stored locally.
        assertFalse(config.getString("nombreRestaurante").isNullOrBlank())
    }

    // ── Job 4: Google sign-in ───────────────────────────────────────────────────

    /**
     * Google sign-in through the button and the device's Credential Manager provider (the Play
     * services stand-in that the manifest declares). Robolectric's own framework credential service
     * never answers, so the test takes it away as a device without one has none.
     */
    private fun continuarConGoogle(cuenta: String?) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // The account is given as its email followed by its display name; null sets nothing, which
        // stands for a device with no Google account.
        if (cuenta != null) System.setProperty("wesero.google.cuenta", cuenta)
        try {
            iniciar()
            clic("ADMINISTRADOR")
            clic("Correo o Google")
            clic("Continuar con Google")
        } finally {
            // Cleared in finally so a failed step does not leak the account into later tests in
            // the same JVM.
            System.clearProperty("wesero.google.cuenta")
        }
    }

    @Test
    fun sinCuentaDeGoogleEnElDispositivoNoSeCreaNada() {
        continuarConGoogle(null)
        texto("No Google account on this device").assertIsDisplayed()
        assertNull(app.preferences.restauranteId)
        assertFalse(reinicioPedido())
    }

    @Test
    fun laCuentaDeGoogleCreaElRestauranteConSuNombre() {
        val correo = "rosa-${UUID.randomUUID()}@gmail.com"
        continuarConGoogle("$correo Cocina de Rosa")
        assertEquals(correo, Firebase.auth.currentUser!!.email)
        assertEquals(Firebase.auth.currentUser!!.uid, app.preferences.restauranteId)
        assertEquals("Cocina de Rosa", app.preferences.nombreRestaurante)
        val codigo = app.preferences.codigoRestaurante
        assertEquals(app.preferences.restauranteId, Firebase.firestore.collection("codigos_restaurante").document(codigo).get().result.getString("restauranteId"))
        assertTrue(reinicioPedido())
    }

    // ── Job 5: link and unlink a device ─────────────────────────────────────────

    private fun restauranteConCodigo(nombre: String): Pair<String, String> {
        val id = "rest-" + UUID.randomUUID()
        // Only the code is registered here; no subscription is written.
        val codigo = FirestoreService.generarCodigoRestaurante()
        runBlocking { FirestoreService.registrarCodigoRestaurante(codigo, id, nombre) }
        return id to codigo
    }

    @Test
    fun unCodigoEscritoVinculaElDispositivoYUnoDesconocidoNo() {
        val (id, codigo) = restauranteConCodigo("La Fonda")
        iniciar()
        compose.onNodeWithContentDescription("Vincular dispositivo").performClick()
        compose.waitForIdle()
        clic("Ingresar código")
        // An unknown code first, then a retry with the real one.
        escribir("Código (ej. AB3X7K)", "ZZ9ZZ9")
        clic("VINCULAR")
        texto("Restaurante no encontrado").assertIsDisplayed()

        clic("Intentar de nuevo")
        escribir("Código (ej. AB3X7K)", codigo.lowercase())
        clic("VINCULAR")
        texto("La Fonda").assertIsDisplayed()
        clic("CONFIRMAR")
        assertEquals(id, app.preferences.restauranteId)
        assertEquals("La Fonda", app.preferences.nombreRestaurante)
        assertEquals(codigo, app.preferences.codigoRestaurante)
        assertTrue(reinicioPedido())
    }

    private fun escanear(contenido: String, esperado: String) {
        PruebaApp.camaraViendo(contenido)
        try {
            iniciar()
            // On an unlinked device the role button leads to linking, where the camera reads the
            // image set by camaraViendo.
            clic("MESERO") // unlinked: the role sends the device to linking first
            // Camera frames arrive asynchronously, so this polls for up to 10 s instead of
            // asserting at once.
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText(esperado, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            System.clearProperty("wesero.camara.imagen")
        }
    }

    @Test
    fun elQrDelAdministradorEscaneadoVinculaElDispositivo() {
        val (id, codigo) = restauranteConCodigo("Mariscos El Güero")
        escanear("WESERO\n$codigo\nMariscos El Güero", "Restaurante encontrado")
        clic("CONFIRMAR")
        assertEquals(id, app.preferences.restauranteId)
        assertEquals(codigo, app.preferences.codigoRestaurante)
        assertTrue(reinicioPedido())
    }

    @Test
    fun unQrAjenoMuestraQrNoValido() {
        escanear("https://ejemplo.mx/promo", "QR no válido")
        assertNull(app.preferences.restauranteId)
    }

    @Test
    fun salirDesvinculaElDispositivo() {
        PruebaApp.vincular("RESTAURANTERO")
        iniciar()
        compose.onNodeWithContentDescription("Cerrar sesión").performClick()
        compose.waitForIdle()
        // hasClickAction picks the dialog's button over any other text containing "Salir".
        compose.onNode(hasText("Salir") and hasClickAction()).performClick()
        compose.waitForIdle()
        assertNull(app.preferences.restauranteId)
        assertTrue(reinicioPedido())
    }

    // ── Job 7: licence gating ───────────────────────────────────────────────────

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    fun sinSuscripcionLaLicenciaEstaVencida() {
        // Without a plan no subscription document exists, which the app treats as an expired
        // licence.
        adminVinculado(plan = null, nombre = "Tacos Lupita")
        iniciar()
        texto("Tacos Lupita").assertIsDisplayed()
        clic("MESERO")
        texto("Licencia activa necesaria").assertIsDisplayed()
        clic("OK")
        clic("ADMINISTRADOR")
        clic("ENTRAR AL PANEL")
        texto("LICENCIA VENCIDA").assertIsDisplayed()
        texto("Activar o renovar licencia").assertIsDisplayed()
        // Checks absence through an empty node list, because a single-node finder would fail
        // instead of returning nothing.
        assertTrue(compose.onAllNodes(hasText("Gestionar Platillos")).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasText("Reportes")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun elPlanBasicoSoloMuestraSusModulos() {
        adminVinculado("BASICO")
        abrirPanel()
        for (t in listOf("Mi licencia", "Gestionar Platillos", "Gestionar personal", "Reportes",
                "Información del restaurante", "Código QR de vinculación")) texto(t).performScrollTo().assertIsDisplayed()
        for (t in listOf("Control de asistencia", "Cocina", "Menús Digitales"))
            assertTrue(t, compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isEmpty())
    }

    // ── Job 8: licence key ──────────────────────────────────────────────────────

    @Test
    fun laClaveLaRechazaElServidorYUnaVaciaNiSeEnvia() {
        adminVinculado(plan = null)
        abrirPanel()
        clic("Activar o renovar licencia")
        // An exact match, so this is the dialog's button and not "Activar o renovar licencia".
        compose.onNodeWithText("Activar").assertIsNotEnabled()
        escribir("Clave de licencia", "wes-1234-abcd")
        compose.onNodeWithText("Activar").performClick()
        compose.waitForIdle()
        texto("Licencia no encontrada. Verifica la clave.").assertIsDisplayed()
        // The key field is still shown, so a rejected key leaves the dialog open.
        texto("Clave de licencia").assertIsDisplayed()

        val vm = SuscripcionViewModel(app)
        var resultado: Boolean? = null
        // resultado is already false on the next line, so a blank key is answered synchronously,
        // before any request is sent.
        vm.activarLicencia("   ") { resultado = it }
        assertEquals(false, resultado)
        assertEquals("Ingresa una clave de licencia.", vm.mensajeActivacion.value)
        assertFalse(vm.activandoLicencia.value)
    }

    // ── Job 9: admin panel ──────────────────────────────────────────────────────

    @Test
    fun elPanelCompletoAbreCadaModuloYCierraSesion() {
        adminVinculado("RESTAURANTERO")
        abrirPanel()
        val tarjetas = listOf("Gestionar Platillos", "Gestionar personal", "Control de asistencia", "Reportes",
            "Cocina", "Información del restaurante", "Código QR de vinculación", "Menús Digitales", "Mi licencia")
        for (t in tarjetas) {
            clic(t)
            assertTrue("$t no abrió su módulo",
                compose.onAllNodes(hasText("Panel Administrador")).fetchSemanticsNodes().isEmpty())
            // Back through the dispatcher returns to the panel. assertExists is used rather than a
            // display check, because the panel may be scrolled.
            escenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            texto("Panel Administrador").assertExists()
        }
        // Logging out from the panel returns to the role menu.
        compose.onNodeWithContentDescription("Cerrar sesión").performScrollTo().performClick()
        compose.waitForIdle()
        texto("ADMINISTRADOR").assertIsDisplayed()
    }

    // ── Job 6: linking code and QR ──────────────────────────────────────────────

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun elCodigoDeVinculacionSeMuestraSeCopiaYSuQrLoContiene() {
        // Decoding the QR needs the real pixels that the native graphics mode set above draws.
        adminVinculado("RESTAURANTERO", nombre = "La Fonda")
        abrirPanel()
        clic("Código QR de vinculación")
        val codigo = app.preferences.codigoRestaurante
        assertEquals(6, codigo.length)
        compose.onNodeWithText(codigo).assertIsDisplayed()
        clic("Copiar código")
        texto("¡Copiado!").assertIsDisplayed()
        val portapapeles = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(codigo, portapapeles.primaryClip?.getItemAt(0)?.text?.toString())

        // The QR holds the marker, the code and the restaurant name, one per line.
        assertEquals("WESERO\n$codigo\nLa Fonda", leerQrEnPantalla())
    }

    /** Draws the activity's window and decodes the QR code on it. */
    private fun leerQrEnPantalla(): String {
        // Set inside onActivity, which runs the block on the main thread before returning.
        lateinit var bmp: Bitmap
        escenario.onActivity { actividad ->
            val v: View = actividad.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
        }
        val pixeles = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixeles, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val fuente = RGBLuminanceSource(bmp.width, bmp.height, pixeles)
        // TRY_HARDER because the QR is only a small part of the whole window's bitmap.
        return QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(fuente)), mapOf(DecodeHintType.TRY_HARDER to true)
        ).text
    }
}
