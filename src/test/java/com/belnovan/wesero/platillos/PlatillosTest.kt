/*
 * Tests the dish list, dish form, restaurant information and digital menu screens. Most tests
 * create an administrator whose uid becomes the restaurant id, open a panel card with abrirPanel,
 * then drive the UI or PlatilloViewModel directly. They then check the Firestore documents under
 * restaurantes/{id} and the picture files on disk. nuevoAdmin must set restauranteId before
 * platillos, platillo or configRestaurante are read. escenario is set only by abrirPanel, and
 * responderSelector needs it to answer image-picker launches. Before each test Coil's image loader
 * is replaced so pictures never animate.
 */
package com.belnovan.wesero.platillos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import coil.Coil
import coil.ImageLoader
import coil.decode.DataSource
import coil.intercept.Interceptor
import coil.request.ImageResult
import coil.request.SuccessResult
import com.belnovan.wesero.MainActivity
import com.belnovan.wesero.PruebaApp
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.viewmodels.FormPlatillo
import com.belnovan.wesero.viewmodels.PlatilloViewModel
import com.belnovan.wesero.viewmodels.ResultadoPlatillo
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID

/**
 * Robolectric never gets idle when a dialog holds a text field and the window is wider than 320 dp
 * (robolectric/robolectric#8460), so the tests that type into a dialog run on a 320 dp wide screen.
 */
private const val ANGOSTO = "w320dp-h891dp-xhdpi"

@RunWith(RobolectricTestRunner::class)
class PlatillosTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set only by abrirPanel; responderSelector reads it, so a picker can be answered only after a
     * panel was opened.
     */
    private lateinit var escenario: ActivityScenario<MainActivity>
    /**
     * Set from nuevoAdmin; every Firestore helper below reads under this id, and the
     * validation-only tests never set it.
     */
    private lateinit var restauranteId: String

    /**
     * Robolectric's clock stands still while Compose waits for idle, so coil's crossfade (which
     * runs on SystemClock) never ends and the screen never gets idle. Pictures are therefore shown
     * as a plain colour served from the memory cache, which coil shows without a crossfade.
     */
    @Before
    fun imagenesSinTransicion() {
        // Coil's loader is process-wide, so it is installed again before every test.
        Coil.setImageLoader(
            ImageLoader.Builder(PruebaApp.app).components {
                add(object : Interceptor {
                    // Answers every request with a gray drawable without calling proceed, so no
                    // picture is ever fetched or decoded, whatever its URL.
                    override suspend fun intercept(chain: Interceptor.Chain): ImageResult =
                        SuccessResult(ColorDrawable(android.graphics.Color.GRAY), chain.request, DataSource.MEMORY_CACHE)
                })
            }.build()
        )
    }

    // ── Job 14: lista de platillos ────────────────────────────────────────────
    @Test
    fun laListaCambiaDisponibilidadYEliminaConSuImagen() {
        // The restaurant id becomes the new administrator's uid and is kept for the Firestore
        // helpers.
        restauranteId = nuevoAdmin()
        // Dos platillos creados con el propio view model; el segundo con una foto subida a Storage.
        val vm = PlatilloViewModel(PruebaApp.app)
        // The first dish is saved without a picture; the image chosen next goes into the form for
        // the second save.
        vm.actualizarForm(FormPlatillo(nombre = "Agua de jamaica", precio = "20", categoria = "Bebidas"))
        vm.guardar()
        vm.procesarImagenSeleccionada(Uri.fromFile(foto()))
        compose.waitForIdle()
        // copy keeps the rest of the current form, including whatever the image step left in it,
        // and only changes name, price and category.
        vm.actualizarForm(vm.form.value.copy(nombre = "Enchiladas", precio = "80", categoria = "Platillos principales"))
        vm.guardar()
        compose.waitForIdle()
        // The stored picture URL is a file URI here, so its path can be checked on disk now and
        // again after the delete.
        val urlFoto = platillo("Enchiladas").getString("imagenUri")!!
        assertTrue(File(Uri.parse(urlFoto).path!!).isFile)

        abrirPanel("Gestionar Platillos")
        compose.onNodeWithText("Agua de jamaica").assertExists()
        compose.onNodeWithText("Enchiladas").assertExists()

        // Disponibilidad: el primer interruptor es el de "Bebidas" (categorías en orden).
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitForIdle()
        assertEquals(false, platillo("Agua de jamaica").getBoolean("disponible"))

        // Index 1 is the second row's delete icon, the dish with the picture; the dialog-scoped
        // match then hits the confirm button, not the row icon.
        compose.onAllNodesWithContentDescription("Eliminar")[1].performClick()
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertTrue(platillos().none { it.getString("nombre") == "Enchiladas" })
        // Deleting the dish must also remove its picture file.
        assertFalse(File(Uri.parse(urlFoto).path!!).exists())
        compose.onNodeWithText("Enchiladas").assertDoesNotExist()
    }

    // ── Job 15: crear y editar ────────────────────────────────────────────────
    @Test
    @Config(qualifiers = ANGOSTO)
    fun creaUnPlatilloConTamanosYFotoYLoEdita() {
        restauranteId = nuevoAdmin()
        abrirPanel("Gestionar Platillos")

        compose.onNodeWithContentDescription("Agregar platillo").performClick()
        compose.waitForIdle()
        // The asterisk is part of the label, so it must be included for the exact match.
        escribir("Nombre del platillo *", "Tacos al pastor")
        escribir("Precio *", "45.50")
        compose.onNodeWithContentDescription("Taco").performClick()
        // Categoría de la lista, luego una nueva que queda seleccionada.
        compose.onAllNodes(hasSetTextAction() and hasText("Categoría"))[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Platillos principales").performClick()
        compose.waitForIdle()
        // Index 1 is the second Categoría field, where a new category is typed before Agregar adds
        // it.
        escribir("Categoría", "Antojitos", indice = 1)
        compose.onNodeWithText("Agregar").performScrollTo().performClick()
        compose.waitForIdle()
        // Two sizes are added through the size dialog, so the stored list must have exactly two
        // entries.
        agregarTamano("Chico", "40")
        agregarTamano("Grande", "60")
        compose.onNodeWithText("Crear Platillo").performScrollTo().performClick()
        compose.waitForIdle()

        val tacos = platillo("Tacos al pastor")
        // The typed 45.50 is stored as the number 45.5.
        assertEquals(45.5, tacos.getDouble("precio")!!, 0.0)
        assertEquals("Antojitos", tacos.getString("categoria"))
        assertEquals("taco", tacos.getString("tipoIcono"))
        assertEquals(2, (tacos.get("tamanos") as List<*>).size)
        // Only the newly added category is stored as additional; the one picked from the list is
        // not.
        assertEquals(listOf("Antojitos"), configRestaurante().get("categoriasAdicionales"))

        // Segundo platillo con foto: el resultado del selector lo da el anfitrión.
        compose.onNodeWithContentDescription("Agregar platillo").performClick()
        compose.waitForIdle()
        // Tapping Foto launches the picker, which responderSelector answers with a fresh PNG.
        compose.onNodeWithText("Foto").performClick()
        responderSelector(foto())
        escribir("Nombre del platillo *", "Agua de horchata")
        escribir("Precio *", "25")
        compose.onNodeWithText("Crear Platillo").performScrollTo().performClick()
        compose.waitForIdle()
        val horchata = platillo("Agua de horchata")
        // A dish with an uploaded picture stores tipoIcono as custom.
        assertEquals("custom", horchata.getString("tipoIcono"))
        assertTrue(File(Uri.parse(horchata.getString("imagenUri")).path!!).isFile)

        // Editar: el formulario se llena con los datos guardados.
        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Editar Platillo").assertExists()
        // The name field's value, matched by hasText, shows the form was filled from the saved
        // dish.
        compose.onNode(hasSetTextAction() and hasText("Tacos al pastor")).assertExists()
        escribir("Precio *", "50")
        compose.onNodeWithText("Guardar Cambios").performScrollTo().performClick()
        compose.waitForIdle()
        // Only the price was edited, and saving returns to the list title.
        assertEquals(50.0, platillo("Tacos al pastor").getDouble("precio")!!, 0.0)
        compose.onNodeWithText("Gestionar Platillos").assertExists()
    }

    @Test
    fun otraFotoSinGuardarConservaLaDelPlatilloYAlGuardarSeReemplaza() {
        restauranteId = nuevoAdmin()
        // Works through the view model directly, with no screen.
        val vm = PlatilloViewModel(PruebaApp.app)
        vm.actualizarForm(FormPlatillo(nombre = "Enchiladas", precio = "80"))
        vm.procesarImagenSeleccionada(Uri.fromFile(foto()))
        compose.waitForIdle()
        // Saved after the picture step settles, so the first save carries the picture URL.
        vm.guardar()
        compose.waitForIdle()
        val guardado = platillo("Enchiladas")
        val fotoGuardada = File(Uri.parse(guardado.getString("imagenUri")).path!!)

        // Editar y elegir otra foto, y salir sin guardar: la foto del platillo sigue en Storage.
        vm.cargarPlatilloParaEditar(
            Platillo(guardado.id, "Enchiladas", precio = 80.0, tipoIcono = "custom", imagenUri = guardado.getString("imagenUri"))
        )
        // Picking a second picture while editing must leave the saved file in place until the dish
        // is saved again.
        vm.procesarImagenSeleccionada(Uri.fromFile(foto()))
        compose.waitForIdle()
        assertTrue(fotoGuardada.isFile)

        // Guardar con la nueva: la anterior se elimina.
        vm.guardar(guardado.id)
        compose.waitForIdle()
        // The new URL must point at an existing file, and the earlier file must be gone.
        assertTrue(File(Uri.parse(platillo("Enchiladas").getString("imagenUri")).path!!).isFile)
        assertFalse(fotoGuardada.exists())
    }

    @Test
    fun unNombreVacioSeRechaza() {
        // The Error result is read straight after guardar with no waiting, so validation has to
        // reject before any asynchronous work.
        PruebaApp.vincular()
        val vm = PlatilloViewModel(PruebaApp.app)
        // A name of only spaces counts as empty.
        vm.actualizarForm(FormPlatillo(nombre = "   ", precio = "45"))
        vm.guardar()
        assertEquals(ResultadoPlatillo.Error("El nombre no puede estar vacío."), vm.resultado.value)
    }

    @Test
    fun unPrecioCeroSeRechaza() {
        PruebaApp.vincular()
        val vm = PlatilloViewModel(PruebaApp.app)
        // Zero fails the greater-than-zero rule, while a positive price like the 45 above passes
        // this check.
        vm.actualizarForm(FormPlatillo(nombre = "Sopa", precio = "0"))
        vm.guardar()
        assertEquals(ResultadoPlatillo.Error("Ingresa un precio válido mayor a 0."), vm.resultado.value)
    }

    // ── Job 16: información del restaurante ───────────────────────────────────
    @Test
    @Config(qualifiers = ANGOSTO)
    fun guardaNombreLogoQrClabeYAdministraCategorias() {
        restauranteId = nuevoAdmin()
        // Seeds two extra categories and a dish filed under the first, so renaming and removal can
        // be checked against stored data.
        val base = Firebase.firestore.collection("restaurantes").document(restauranteId)
        base.collection("config").document("restaurante")
            .set(mapOf("categoriasAdicionales" to listOf("Antojitos", "Postres caseros")))
        base.collection("platillos").document("p1")
            .set(mapOf("nombre" to "Sopes", "precio" to 30.0, "categoria" to "Antojitos", "disponible" to true))
        abrirPanel("Información del restaurante")

        escribir("Nombre comercial", "Taquería El Sol")
        compose.onNodeWithText("Guardar nombre").performClick()
        compose.waitForIdle()
        // The name is saved both in the config document and in the app's local preferences.
        assertEquals("Taquería El Sol", configRestaurante().getString("nombreRestaurante"))
        assertEquals("Taquería El Sol", PruebaApp.app.preferences.nombreRestaurante)

        // The picker answer uploads the payment QR, and its stored URL must point at a file.
        compose.onNodeWithText("Subir QR de pago").performScrollTo().performClick()
        responderSelector(foto())
        assertTrue(File(Uri.parse(configRestaurante().getString("qrPagoUrl")).path!!).isFile)

        // El logo se sube en su propia pantalla.
        compose.onNodeWithText("Subir logo").performScrollTo().performClick()
        compose.waitForIdle()
        // Subir Logo with a capital L is the button on the logo screen, told apart from the Subir
        // logo entry by the case-sensitive match.
        compose.onNodeWithText("Subir Logo").performClick()
        responderSelector(foto())
        assertTrue(File(Uri.parse(configRestaurante().getString("logoUrl")).path!!).isFile)
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.waitForIdle()

        // Exactly 18 digits allow saving; the next test shows that 17 keep the button disabled.
        escribir("Clabe (18 dígitos)", "012345678901234567")
        compose.onNodeWithText("Guardar clabe").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("012345678901234567", configRestaurante().getString("clabeInterbancaria"))

        // Index 0 is the first extra category; renaming it must also update the seeded dish's
        // category.
        compose.onAllNodesWithContentDescription("Renombrar")[0].performScrollTo().performClick()
        compose.waitForIdle()
        // The dialog's only text field is cleared before typing, since text input appends.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextClearance()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Botanas")
        compose.onNode(hasText("Guardar") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertEquals("Botanas", base.collection("platillos").document("p1").get().result.getString("categoria"))

        // Index 1 is the other seeded category, so after removal only the renamed one must be left
        // in the config list.
        compose.onAllNodesWithContentDescription("Quitar del catálogo")[1].performScrollTo().performClick()
        compose.onNode(hasText("Quitar") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertEquals(listOf("Botanas"), configRestaurante().get("categoriasAdicionales"))
    }

    @Test
    fun unaClabeDe17DigitosNoSePuedeGuardar() {
        restauranteId = nuevoAdmin()
        abrirPanel("Información del restaurante")
        // One digit short of 18.
        escribir("Clabe (18 dígitos)", "01234567890123456")
        compose.onNodeWithText("Guardar clabe").performScrollTo().assertIsNotEnabled()
        // Nothing was stored, so the field reads as null.
        assertNull(configRestaurante().getString("clabeInterbancaria"))
    }

    // ── Job 17: menús digitales ───────────────────────────────────────────────
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun creaUnMenuDigitalMuestraSuQrYLoElimina() {
        restauranteId = nuevoAdmin()
        abrirPanel("Menús Digitales")

        compose.onNodeWithContentDescription("Nuevo menú").performClick()
        compose.waitForIdle()
        // A name, two categories and a layout option are chosen before the menu is created.
        escribir("Nombre del menú *", "Comida")
        compose.onNodeWithText("Bebidas").performClick()
        compose.onNodeWithText("Postres").performClick()
        // The form's scrollable list; the layout option and the create button are brought into
        // view through it before each tap.
        val lista = compose.onNode(hasScrollToNodeAction())
        lista.performScrollToNode(hasText("Mexicano"))
        compose.onNodeWithText("Mexicano").performClick()
        lista.performScrollToNode(hasText("CREAR MENÚ"))
        compose.onNodeWithText("CREAR MENÚ").performClick()
        compose.waitForIdle()

        val menus = Firebase.firestore.collection("restaurantes").document(restauranteId)
            .collection("menus_digitales").get().result.documents
        assertEquals(1, menus.size)
        val menu = menus[0]
        assertEquals("Comida", menu.getString("nombre"))
        // The chosen option is stored as layoutId 4, which also appears as the layout parameter of
        // the QR payload checked below.
        assertEquals(4L, menu.getLong("layoutId"))
        assertEquals(listOf("Bebidas", "Postres"), menu.get("categorias"))

        compose.onNodeWithContentDescription("Ver QR").performClick()
        compose.waitForIdle()
        // The QR decodes to a link built from the restaurant id, the layout and the menu document
        // id.
        assertEquals("https://menus.example/menu/$restauranteId?layout=4&menu=${menu.id}", PruebaApp.leerQrDeLaVentana(compose))
        compose.onNodeWithText("Cerrar").performClick()

        // With a single menu, the only Eliminar icon is its own; the dialog-scoped match then
        // confirms.
        compose.onNodeWithContentDescription("Eliminar").performClick()
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertTrue(
            Firebase.firestore.collection("restaurantes").document(restauranteId)
                .collection("menus_digitales").get().result.isEmpty
        )
        compose.onNodeWithText("Comida").assertDoesNotExist()
    }

    // ── Apoyo ─────────────────────────────────────────────────────────────────

    /** El restaurante es la cuenta del administrador (id = uid), vinculado y con licencia. */
    private fun nuevoAdmin(): String {
        // The random address keeps the accounts of different tests apart, and the uid is read
        // straight from the task's result.
        val uid = Firebase.auth
            .createUserWithEmailAndPassword("admin-${UUID.randomUUID()}@prueba.mx", "secreta1")
            .result.user!!.uid
        // commit writes synchronously, so the app started later by abrirPanel already sees the
        // restaurant id and name.
        PruebaApp.app.getSharedPreferences("wesero_prefs", 0).edit()
            .putString("restaurante_id", uid)
            .putString("nombre_restaurante", "La Prueba")
            .commit()
        PruebaApp.suscribir(uid, "RESTAURANTERO")
        return uid
    }

    /**
     * Starts the app on every call, so each test calls it once; it stores the scenario and then
     * walks the start screen, the panel and the given card, scrolling to the card first.
     */
    private fun abrirPanel(tarjeta: String) {
        escenario = PruebaApp.iniciar(compose)
        compose.onNodeWithText("ADMINISTRADOR").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("ENTRAR AL PANEL").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(tarjeta).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Picks the match at indice among fields with this exact label, scrolls to it, clears it and
     * types, since typing alone would append to the old value.
     */
    private fun escribir(etiqueta: String, valor: String, indice: Int = 0) {
        val campo: SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction() and hasText(etiqueta))[indice]
        campo.performScrollTo()
        campo.performTextClearance()
        campo.performTextInput(valor)
        compose.waitForIdle()
    }

    /**
     * Opens the size dialog, picks the size by name and types its price; the dialog-scoped matches
     * keep the form's own Precio * field and Agregar button from being hit.
     */
    private fun agregarTamano(nombre: String, precio: String) {
        compose.onNodeWithContentDescription("Agregar tamaño").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNode(hasText(nombre) and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasSetTextAction() and hasText("Precio") and hasAnyAncestor(isDialog())).performTextInput(precio)
        compose.onNode(hasText("Agregar") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    /**
     * Writes an 8×8 bitmap as PNG to a new, uniquely named file in the cache, so each call yields
     * a different file.
     */
    private fun foto(): File = File(PruebaApp.app.cacheDir, "foto-${UUID.randomUUID()}.png").apply {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, outputStream())
    }

    /** Da al selector de imágenes (PickVisualMedia) lanzado por la app el archivo elegido. */
    private fun responderSelector(archivo: File) {
        compose.waitForIdle()
        // Takes the next activity the app started for a result and delivers RESULT_OK with the
        // file's URI as data; the picker must have been launched before this call.
        escenario.onActivity { activity ->
            val sombra = shadowOf(activity)
            val pedido = sombra.nextStartedActivityForResult
            sombra.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
        }
        compose.waitForIdle()
    }

    private fun platillos(): List<DocumentSnapshot> =
        Firebase.firestore.collection("restaurantes").document(restauranteId)
            .collection("platillos").get().result.documents

    /**
     * first throws when no dish has this name.
     */
    private fun platillo(nombre: String): DocumentSnapshot = platillos().first { it.getString("nombre") == nombre }

    private fun configRestaurante(): DocumentSnapshot =
        Firebase.firestore.collection("restaurantes").document(restauranteId)
            .collection("config").document("restaurante").get().result
}
