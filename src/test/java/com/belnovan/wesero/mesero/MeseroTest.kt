/*
 * UI and ViewModel tests of the waiter's flow. They cover login by code or QR, opening dine-in and
 * takeaway orders, adding dishes with sizes and notes, editing and deleting lines, handing an
 * order to another waiter, closing a sale, the survey and the kitchen-ready notice. Every test
 * first calls restaurante(), which links a RESTAURANTERO restaurant and fills the lateinit fields
 * the helpers use. The helpers read the collections under restaurantes/{id} directly, so each UI
 * action is checked against what was stored. Two tests drive OrdenViewModel without the UI and
 * idle the main looper so its asynchronous writes finish before reading.
 */
package com.belnovan.wesero.mesero

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import com.belnovan.wesero.PruebaApp
import com.belnovan.wesero.data.FirestoreService
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.ItemCocina
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.data.entidades.TamanoPlatillo
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 18–25: the waiter's flow, from the login to the survey and the kitchen's notice. */
@RunWith(RobolectricTestRunner::class)
class MeseroTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by restaurante(); any helper called before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var id: String
    private lateinit var servicio: FirestoreService
    private lateinit var tacos: Platillo
    private lateinit var pozole: Platillo
    private lateinit var ana: String
    private lateinit var beto: String

    @After
    fun sinCamara() {
        // Clears the camera property so a code set by the QR test does not carry into later tests
        // in the same JVM.
        System.clearProperty("wesero.camara.imagen")
    }

    // ── Job 18 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun login_codigoErroneoYMeseroDesactivadoSeRechazanYAnaEntraASuPanel() {
        restaurante()
        PruebaApp.iniciar(compose)
        clic("MESERO")

        // 999999 matches no one and 333333 is deactivated Carla, and both get the same rejection
        // message.
        entrarConCodigo("999999")
        esperarTexto("Código incorrecto o no pertenece a un mesero activo.")
        entrarConCodigo("333333")
        esperarTexto("Código incorrecto o no pertenece a un mesero activo.")
        compose.onNodeWithText("Hola, Carla").assertDoesNotExist()

        entrarConCodigo("111111")
        esperarTexto("Hola, Ana")
        esperarTexto("Sin notas abiertas")
    }

    @Test
    fun login_conSuQrAnaEntraASuPanel() {
        restaurante()
        // The camera reports Ana's code, and the wait is 10 s because the scan and login happen
        // asynchronously.
        PruebaApp.camaraViendo("111111")
        PruebaApp.iniciar(compose)
        clic("MESERO")
        clic("Escanear QR")
        esperarTexto("Hola, Ana", 10_000)
    }

    // ── Job 19 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun abrirOrden_rechazaMesaVaciaYAbreLaMesa4ConSusPersonas() {
        restaurante()
        entrarComoAna()
        compose.onNode(hasContentDescription("Nueva nota")).performClick()
        compose.waitForIdle()

        // Submitting with no table shows the validation message and stores no order.
        clic("ABRIR NOTA · EN MESA")
        esperarTexto("Ingresa el número o nombre de mesa")
        assertTrue(ordenes().isEmpty())

        escribir("Número o nombre de mesa *", "4")
        escribir("Personas", "3")
        clic("ABRIR NOTA · EN MESA")
        esperarTexto("Nota vacía", substring = true)
        compose.onNodeWithText("Mesa 4").assertExists()
        val orden = ordenes().single()
        // The table is stored as typed, "4", while the screen labels it "Mesa 4". Persons are read
        // back as a Long.
        assertEquals(listOf("4", 3L, ana, false),
            listOf(orden.getString("mesa"), orden.getLong("personas"), orden.getString("meseroId"), orden.getBoolean("paraLlevar")))

        compose.onNode(hasContentDescription("Volver")).performClick()
        // Back on the panel, the order counts as open and shows its number of persons.
        esperarTexto("1 nota abierta")
        compose.onNodeWithText("· 3 pers.").assertExists()
    }

    @Test
    fun abrirOrden_paraLlevarMuestraElAvisoYSuTicketVaMarcadoAunqueDespuesSeAbraOtraMesa() {
        restaurante()
        entrarComoAna()
        compose.onNode(hasContentDescription("Nueva nota")).performClick()
        clic("Para llevar")
        escribir("Nombre del cliente *", "Juan")
        clic("ABRIR NOTA · PARA LLEVAR")
        esperarTexto("PARA LLEVAR")
        compose.onNodeWithText("Pedido Para Llevar — preparar en empaque").assertExists()

        // Another (dine-in) order is opened after it; then dishes are added to Juan's.
        compose.onNode(hasContentDescription("Volver")).performClick()
        compose.onNode(hasContentDescription("Nueva nota")).performClick()
        escribir("Número o nombre de mesa *", "7")
        clic("ABRIR NOTA · EN MESA")
        esperarTexto("Mesa 7")
        compose.onNode(hasContentDescription("Volver")).performClick()
        clic("Juan")
        clic("Agregar")
        clic("Tacos")
        clic("REVISAR PEDIDO")
        clic("Listo")

        // Only one ticket exists because table 7 never received dishes.
        val ticket = pedidosCocina().single()
        // For a takeaway order the ticket's mesa field holds the customer's name.
        assertEquals("Juan", ticket.getString("mesa"))
        assertEquals(true, ticket.getBoolean("paraLlevar"))
    }

    // ── Job 20 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun agregarPlatillos_conTamanoYNotaLlegaALaNotaYUnTicketACocina() {
        restaurante()
        val orden = ordenDeAna("4")
        entrarComoAna()
        clic("Mesa 4")
        clic("Agregar")

        // Two taps on Tacos give quantity 2; tapping Pozole opens its size picker.
        clic("Tacos")
        clic("Tacos")
        clic("Pozole")
        // Size picker: Chico (−, +), Grande (−, +), Listo.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[3].performClick()
        clic("Listo")
        // 2 × 45 for Tacos plus 128 for a Grande Pozole makes 218.
        esperarTexto("$218.00")
        clic("REVISAR PEDIDO")
        // The second text field on the review screen is the Pozole line's note here.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("sin cebolla")
        clic("Listo")

        esperarTexto("2 platillos")
        compose.onNodeWithText("$218.00").assertExists()
        // Lines are keyed by stored dish name, and a sized dish is stored with its size in
        // parentheses.
        val lineas = detalles(orden).associate {
            it.getString("nombrePlatillo") to listOf(it.getLong("cantidad"), it.getDouble("precioUnitario"), it.getString("notas"))
        }
        assertEquals(
            mapOf("Tacos" to listOf(2L, 45.0, ""), "Pozole (Grande)" to listOf(1L, 128.0, "sin cebolla")),
            lineas
        )
        val ticket = pedidosCocina().single()
        assertEquals(listOf("4", ana, "Ana", false),
            listOf(ticket.getString("mesa"), ticket.getString("meseroId"), ticket.getString("meseroNombre"), ticket.getBoolean("paraLlevar")))
        // Items come back as a list of maps, and cantidad is read through Number so it compares as
        // a Long.
        assertEquals(
            listOf(listOf("Tacos", 2L, ""), listOf("Pozole (Grande)", 1L, "sin cebolla")),
            (ticket.get("items") as List<*>).map { it as Map<*, *>; listOf(it["nombre"], (it["cantidad"] as Number).toLong(), it["notas"]) }
        )
    }

    @Test
    fun unPlatilloRepetidoSeSumaASuLineaYOtroTamanoAbreOtra() {
        restaurante()
        val orden = ordenDeAna("4")
        val vm = ordenViewModel()
        // tamanos[1] is Grande at 128.
        vm.ajustarCarrito(pozole, 1, pozole.tamanos[1])
        // Cart items are keyed by the dish id and the size name joined with an underscore.
        vm.actualizarNotasItemCarrito("${pozole.id}_Grande", "sin cebolla")
        vm.confirmarCarritoEnOrden(orden, "4")
        // Idling the main looper lets the confirmation's writes finish before the next round.
        listo()
        // The second round adds 2 more Grande with a new note and 1 Chico. Grande merges into its
        // line (1 + 2 = 3, notes joined with " · "), while Chico gets its own line. Each
        // confirmation produces one ticket, two in all.
        vm.ajustarCarrito(pozole, 2, pozole.tamanos[1])
        vm.actualizarNotasItemCarrito("${pozole.id}_Grande", "extra limón")
        vm.ajustarCarrito(pozole, 1, pozole.tamanos[0])
        vm.confirmarCarritoEnOrden(orden, "4")
        listo()

        val lineas = detalles(orden).associate { it.getString("tamanoNombre") to listOf(it.getLong("cantidad"), it.getString("notas")) }
        assertEquals(mapOf("Grande" to listOf(3L, "sin cebolla · extra limón"), "Chico" to listOf(1L, "")), lineas)
        assertEquals(2, pedidosCocina().size)
    }

    @Test
    fun conLaCocinaDeshabilitadaNoSeCreaTicket() {
        // With the kitchen disabled, confirming still writes the order line but creates no kitchen
        // ticket.
        restaurante(cocina = false)
        val orden = ordenDeAna("4")
        val vm = ordenViewModel()
        vm.ajustarCarrito(tacos, 1)
        vm.confirmarCarritoEnOrden(orden, "4")
        listo()
        assertEquals(1, detalles(orden).size)
        assertTrue(pedidosCocina().isEmpty())
    }

    // ── Job 21 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    // A text field in a dialog never gets idle under Robolectric above 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun detalle_masMenosNotaYQuitarActualizanLaLineaYElTotal() {
        restaurante()
        val orden = ordenDeAna("4")
        // Two Tacos at 45 give the starting total of 90. Más makes it 135, and two Menos bring it
        // to 45.
        linea(orden, tacos, 2)
        entrarComoAna()
        clic("Mesa 4")
        esperarTexto("$90.00")

        compose.onNode(hasContentDescription("Más")).performClick()
        esperarTexto("$135.00")
        compose.onNode(hasContentDescription("Menos")).performClick()
        compose.onNode(hasContentDescription("Menos")).performClick()
        esperarTexto("$45.00")

        compose.onNode(hasContentDescription("Editar nota")).performClick()
        // The note is typed into the dialog's field, the only text field inside a dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("sin salsa")
        clic("Guardar")
        esperarTexto("🍳 sin salsa")
        val linea = detalles(orden).single()
        assertEquals(listOf(1L, "sin salsa"), listOf(linea.getLong("cantidad"), linea.getString("notas")))

        // Deleting asks for confirmation; after Quitar the line is gone and the total is 0.
        compose.onNode(hasContentDescription("Eliminar")).performClick()
        clic("Quitar")
        esperarTexto("$0.00")
        assertTrue(detalles(orden).isEmpty())
    }

    // ── Job 22 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun pasarCuenta_laOrdenSaleDelPanelDeAnaYQuedaConBeto() {
        restaurante()
        val orden = ordenDeAna("4")
        linea(orden, tacos, 1)
        entrarComoAna()
        clic("Mesa 4")
        clic("Pasar cuenta a otro mesero")
        // Choosing Beto moves the order, so it leaves Ana's panel and is stored under Beto's id.
        clic("Beto")

        esperarTexto("Sin notas abiertas")
        assertEquals(beto, coleccion("ordenes").document(orden).get().result.getString("meseroId"))
    }

    // ── Job 23 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun cerrarVenta_cambioClabeCierreYTicket() {
        restaurante()
        // The CLABE shown for transfers is read from the restaurant config document.
        coleccion("config").document("restaurante").set(mapOf("clabeInterbancaria" to "012345678901234567"))
        val orden = ordenDeAna("4")
        // 3 × 45 + 2 × 128 = 135 + 256 = 391, so paying 500 in cash leaves 109 change.
        linea(orden, tacos, 3)
        linea(orden, pozole, 2, "Grande", 128.0)
        entrarComoAna()
        clic("Mesa 4")
        clic("Cerrar venta")

        clic("💵 Efectivo")
        escribir("Monto recibido", "500")
        esperarTexto("Cambio: $109.00")

        clic("🏦 Transferencia")
        esperarTexto("Clabe interbancaria: 012345678901234567")
        clic("Enviar clabe por WhatsApp")
        // The WhatsApp intent's text parameter must carry the CLABE.
        assertTrue(whatsapp().contains("012345678901234567"))

        clic("💳 Tarjeta")
        clic("COBRAR $391.00")
        clic("CONFIRMAR")
        esperarTexto("¡Venta cerrada!")
        val cerrada = coleccion("ordenes").document(orden).get().result
        // Closing writes the state CERRADA, the 391 total and the card payment method.
        assertEquals(listOf("CERRADA", 391.0, "TARJETA"),
            listOf(cerrada.getString("estado"), cerrada.getDouble("total"), cerrada.getString("metodoPago")))

        clic("Enviar ticket por WhatsApp")
        // Each whatsapp() call takes the next started intent, so this one is the ticket message,
        // not the earlier CLABE message.
        assertTrue(whatsapp().contains("Total: $391.00"))
        clic("Finalizar")
        esperarTexto("Tu opinión importa")
    }

    // ── Job 24 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun encuesta_guardaLasCuatroRespuestasYLaSugerencia() {
        restaurante()
        venderMesa4()
        // There is one Sí and one No button per question, so index i picks question i + 1. The
        // answers become yes, no, yes, yes.
        compose.onAllNodes(hasText("Sí") and hasClickAction())[0].performClick()
        compose.onAllNodes(hasText("No") and hasClickAction())[1].performClick()
        compose.onAllNodes(hasText("Sí") and hasClickAction())[2].performClick()
        compose.onAllNodes(hasText("Sí") and hasClickAction())[3].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Más salsas")
        clic("Enviar encuesta")
        esperarTexto("¡Gracias por tu tiempo!")

        // Exactly one survey is stored, with the four answers, the suggestion, and the table and
        // waiter of the sale.
        val encuesta = encuestas().single()
        assertEquals(
            listOf(true, false, true, true, "Más salsas", "4", ana, "Ana"),
            listOf(
                encuesta.getBoolean("p1AtencionAmable"), encuesta.getBoolean("p2TiempoEsperaOk"),
                encuesta.getBoolean("p3ComidaExpectativas"), encuesta.getBoolean("p4Recomendaria"),
                encuesta.getString("sugerenciaMejora"), encuesta.getString("mesa"),
                encuesta.getString("meseroId"), encuesta.getString("meseroNombre")
            )
        )
        clic("Volver al inicio")
        esperarTexto("Sin notas abiertas")
    }

    @Test
    fun encuesta_omitirNoGuardaNadaYVuelveAlPanel() {
        restaurante()
        venderMesa4()
        // Scrolls first because the skip button sits below the visible area.
        compose.onNode(hasText("Omitir por ahora")).performScrollTo().performClick()
        esperarTexto("Sin notas abiertas")
        assertTrue(encuestas().isEmpty())
    }

    // ── Job 25 ─────────────────────────────────────────────────────────────────────────────────
    @Test
    fun pedidoListo_avisaAAnaEnSuPanelYOkLoMarcaLeido() {
        restaurante()
        entrarComoAna()
        // The ticket is created and marked ready while Ana's panel is already open, so the notice
        // must arrive live.
        runBlocking {
            servicio.crearPedidoCocina(PedidoCocina(mesa = "4", meseroId = ana, meseroNombre = "Ana",
                items = listOf(ItemCocina("Tacos", 2))))
            val pedido = pedidosCocina().single()
            servicio.marcarPedidoListo(pedido.id, ana, "4")
        }
        esperarTexto("¡Pedido listo!")
        compose.onNodeWithText("El pedido de la Mesa 4 está listo.", substring = true).assertExists()
        clic("OK")
        compose.onNodeWithText("¡Pedido listo!").assertDoesNotExist()
        // OK marks the single stored notice as read.
        val aviso = coleccion("notificaciones_mesero").get().result.documents.single()
        assertEquals(true, aviso.getBoolean("leida"))
    }

    // ── Helpers ────────────────────────────────────────────────────────────────────────────────

    /** A RESTAURANTERO restaurant with two dishes (one with sizes), Ana and Beto, and a deactivated Carla. */
    private fun restaurante(cocina: Boolean = true) {
        id = PruebaApp.vincular("RESTAURANTERO")
        servicio = FirestoreService(id)
        // The kitchen config is written with the requested habilitada flag and a fixed access
        // code.
        coleccion("config").document("cocina").set(mapOf("habilitada" to cocina, "codigoAcceso" to "K1TCH3"))
        runBlocking {
            // Each dish is copied with the id the store returned, so cart keys and line ids match
            // the stored documents.
            tacos = Platillo(nombre = "Tacos", precio = 45.0).let { it.copy(id = servicio.agregarPlatillo(it)) }
            pozole = Platillo(
                nombre = "Pozole", precio = 90.0,
                tamanos = listOf(TamanoPlatillo("Chico", 90.0), TamanoPlatillo("Grande", 128.0))
            ).let { it.copy(id = servicio.agregarPlatillo(it)) }
            ana = servicio.agregarMesero(Mesero(nombre = "Ana", codigo = "111111", rol = RolPersonal.MESERO))
            beto = servicio.agregarMesero(Mesero(nombre = "Beto", codigo = "222222", rol = RolPersonal.MESERO))
            servicio.agregarMesero(Mesero(nombre = "Carla", codigo = "333333", rol = RolPersonal.MESERO, activo = false))
        }
    }

    /**
     * Returns the new order's id; the table is stored without the "Mesa" prefix.
     */
    private fun ordenDeAna(mesa: String): String = runBlocking { servicio.abrirOrden(Orden(meseroId = ana, mesa = mesa)) }

    /**
     * The price defaults to the dish price, and the name gains a size suffix only when a size is
     * given, like "Pozole (Grande)" from the UI.
     */
    private fun linea(orden: String, platillo: Platillo, cantidad: Int, tamano: String = "", precio: Double = platillo.precio) {
        runBlocking {
            servicio.agregarDetalle(DetalleOrden(
                ordenId = orden, platilloId = platillo.id, cantidad = cantidad, precioUnitario = precio, tamanoNombre = tamano,
                nombrePlatillo = if (tamano.isBlank()) platillo.nombre else "${platillo.nombre} ($tamano)"
            ))
        }
    }

    /** Ana with an open order for table 4 (one dish) closes it by card; the survey opens. */
    private fun venderMesa4() {
        // One Tacos line at 45 gives the COBRAR $45.00 button clicked below.
        linea(ordenDeAna("4"), tacos, 1)
        entrarComoAna()
        clic("Mesa 4")
        clic("Cerrar venta")
        clic("💳 Tarjeta")
        clic("COBRAR $45.00")
        clic("CONFIRMAR")
        clic("Finalizar")
        esperarTexto("Tu opinión importa")
    }

    /**
     * setMeseroActual makes the ViewModel's writes carry Ana's id and name.
     */
    private fun ordenViewModel(): OrdenViewModel = OrdenViewModel(PruebaApp.app).apply { setMeseroActual(ana, "Ana") }

    private fun listo() = shadowOf(Looper.getMainLooper()).idle()

    private fun entrarComoAna() {
        PruebaApp.iniciar(compose)
        clic("MESERO")
        entrarConCodigo("111111")
        esperarTexto("Hola, Ana")
    }

    private fun entrarConCodigo(codigo: String) {
        escribir("Código de mesero", codigo)
        clic("INGRESAR")
    }

    private fun coleccion(nombre: String) =
        Firebase.firestore.collection("restaurantes").document(id).collection(nombre)

    private fun ordenes(): List<DocumentSnapshot> = coleccion("ordenes").get().result.documents
    private fun pedidosCocina(): List<DocumentSnapshot> = coleccion("pedidos_cocina").get().result.documents
    private fun encuestas(): List<DocumentSnapshot> = coleccion("encuestas_satisfaccion").get().result.documents
    private fun detalles(orden: String): List<DocumentSnapshot> =
        coleccion("ordenes").document(orden).collection("detalles").get().result.documents

    /** The text of the last WhatsApp message the app started. */
    private fun whatsapp(): String {
        // nextStartedActivity removes the intent from the shadow queue, so each call returns the
        // next activity started.
        val intent: Intent = shadowOf(PruebaApp.app).nextStartedActivity
        // Fails with a null-pointer error if the intent has no data or no text parameter.
        return intent.data!!.getQueryParameter("text")!!
    }

    private fun clic(texto: String) {
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText(texto) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // Clicks the first match only, so an earlier node with the same label would take the
        // click.
        compose.onAllNodes(hasText(texto) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    private fun escribir(etiqueta: String, valor: String) {
        // The field is found by its label; it is cleared first because performTextInput appends.
        val campo = compose.onNode(hasSetTextAction() and hasText(etiqueta))
        campo.performTextClearance()
        campo.performTextInput(valor)
    }

    private fun esperarTexto(texto: String, ms: Long = 5_000, substring: Boolean = false) {
        // substring allows partial matches, used when the expected text is only part of a longer
        // label.
        compose.waitUntil(ms) { compose.onAllNodes(hasText(texto, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    }
}
