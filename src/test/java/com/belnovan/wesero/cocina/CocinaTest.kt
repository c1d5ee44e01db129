/*
 * Robolectric tests for the kitchen module. They cover login with the shared kitchen code or a
 * cook's staff code, the ticket queue and its "Listo" action, and the admin switch that enables
 * the kitchen and generates its code. They also check the plan gate that hides the kitchen button
 * on the basic plan. Each test links a restaurant through PruebaApp with a plan name. It writes
 * the kitchen config document (habilitada, codigoAcceso) directly before launching the app.
 * Several tests then read that document or the notifications collection back to check what the UI
 * stored.
 */
package com.belnovan.wesero.cocina

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.auth.ktx.auth
import java.util.UUID
import org.junit.Assert.assertTrue
import com.belnovan.wesero.PruebaApp
import com.belnovan.wesero.data.FirestoreService
import com.belnovan.wesero.data.entidades.ItemCocina
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.RolPersonal
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CocinaTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Path of the kitchen config document for a restaurant; tests both seed and read it here.
     */
    private fun cocina(id: String) =
        Firebase.firestore.collection("restaurantes").document(id).collection("config").document("cocina")

    /** Menu → COCINA → the code typed in the login. */
    private fun entrarConCodigo(codigo: String) {
        // Matched by substring, so any node whose text contains COCINA is clicked.
        compose.onNodeWithText("COCINA", substring = true).performClick()
        // Types into the only text field on the kitchen login.
        compose.onNode(hasSetTextAction()).performTextInput(codigo)
        compose.onNodeWithText("ENTRAR").performClick()
        compose.waitForIdle()
    }

    @Test
    fun elCodigoCompartidoAbreLaColaSinImportarMayusculasNiEspacios() {
        val id = PruebaApp.vincular("EMPRENDEDOR")
        cocina(id).set(mapOf("habilitada" to true, "codigoAcceso" to "K1TCH3"))
        PruebaApp.iniciar(compose)
        // Surrounding spaces and lowercase must still match the stored code.
        entrarConCodigo("  k1tch3 ")
        compose.onNodeWithText("Sin pedidos pendientes").assertIsDisplayed()
    }

    @Test
    fun elCodigoDeUnCocineroAbreLaColaYUnCodigoErroneoNo() {
        val id = PruebaApp.vincular("EMPRENDEDOR")
        cocina(id).set(mapOf("habilitada" to true, "codigoAcceso" to "K1TCH3"))
        runBlocking {
            FirestoreService(id).agregarMesero(Mesero(nombre = "Rosa", codigo = "246810", rol = RolPersonal.COCINA))
            FirestoreService(id).agregarMesero(Mesero(nombre = "Ana", codigo = "135790", rol = RolPersonal.MESERO))
        }
        PruebaApp.iniciar(compose)
        // 135790 is a valid staff code, but it belongs to a MESERO, so kitchen login must reject
        // it.
        entrarConCodigo("135790")
        compose.onNodeWithText("Código incorrecto, verifica con el administrador").assertIsDisplayed()
        // Cleared first because performTextInput appends to the field's current text.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("246810")
        compose.onNodeWithText("ENTRAR").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Sin pedidos pendientes").assertIsDisplayed()
    }

    @Test
    fun laColaMuestraLosTicketsDelMasAntiguoYListoAvisaAlMesero() {
        val id = PruebaApp.vincular("EMPRENDEDOR")
        cocina(id).set(mapOf("habilitada" to true, "codigoAcceso" to "K1TCH3"))
        val servicio = FirestoreService(id)
        runBlocking {
            servicio.crearPedidoCocina(
                PedidoCocina(mesa = "Mesa 4", meseroId = "m-ana", meseroNombre = "Ana", timestamp = 1_000,
                    items = listOf(ItemCocina("Tacos", 2), ItemCocina("Agua", 1, "sin hielo")))
            )
            servicio.crearPedidoCocina(
                PedidoCocina(mesa = "Mostrador", meseroId = "m-beto", meseroNombre = "Beto", timestamp = 2_000,
                    paraLlevar = true, items = listOf(ItemCocina("Pizza", 1)))
            )
        }
        PruebaApp.iniciar(compose)
        entrarConCodigo("K1TCH3")
        // The ticket with the smaller timestamp (1000 versus 2000) is numbered first.
        compose.onNodeWithText("#1").assertIsDisplayed()
        compose.onNodeWithText("Cocina — 2 pendiente(s)").assertIsDisplayed()

        // Tapping the ticket shows its items, including the item note.
        compose.onNodeWithText("Mesa 4").performClick()
        compose.onNodeWithText("sin hielo", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Listo").performClick()
        compose.waitForIdle()

        // Marking one ticket ready drops the pending count from 2 to 1.
        compose.onNodeWithText("Cocina — 1 pendiente(s)").assertIsDisplayed()
        // The ready action leaves a notice for the ticket's waiter that carries the table name.
        val avisos = Firebase.firestore.collection("restaurantes").document(id)
            .collection("notificaciones_mesero").whereEqualTo("meseroId", "m-ana").get().result
        assertEquals(listOf("Mesa 4"), avisos.documents.map { it.getString("mesa") })
    }

    @Test
    fun elAdministradorHabilitaLaCocinaYGeneraSuCodigo() {
        // The administrator's own account is the linked restaurant (id = uid).
        val id = Firebase.auth.createUserWithEmailAndPassword("admin-${UUID.randomUUID()}@prueba.mx", "secreta1")
            .result.user!!.uid
        // The administrator's uid is stored as the restaurant id through the app's preferences.
        PruebaApp.app.preferences.restauranteId = id
        PruebaApp.suscribir(id, "EMPRENDEDOR")
        PruebaApp.iniciar(compose)
        compose.onNodeWithText("ADMINISTRADOR").performClick()
        compose.onNodeWithText("ENTRAR AL PANEL").performClick()
        compose.onNodeWithText("Cocina").performScrollTo().performClick()
        compose.waitForIdle()

        // The only toggleable node on this screen is the kitchen switch.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Generar código").performClick()
        compose.waitForIdle()
        val config = cocina(id).get().result
        assertEquals(true, config.getBoolean("habilitada"))
        val codigo = config.getString("codigoAcceso")!!
        // The generated access code is exactly six digits.
        assertTrue(codigo.matches(Regex("\\d{6}")))
        compose.onNodeWithText(codigo).assertIsDisplayed()

        // Each flip of the switch is written to the config, so off and then on are both checked in
        // the store.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertEquals(false, cocina(id).get().result.getBoolean("habilitada"))
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertEquals(true, cocina(id).get().result.getBoolean("habilitada"))
        // After the round trip the switch is shown on again.
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun conPlanBasicoNoHayBotonDeCocina() {
        PruebaApp.vincular("BASICO")
        PruebaApp.iniciar(compose)
        // Draining the main looper first lets pending listeners deliver, so the absence check
        // below is not passing just because data has not loaded.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        // The waiter button being displayed proves the main menu has rendered.
        compose.onNodeWithText("MESERO").assertIsDisplayed()
        // No node containing COCINA may exist under the basic plan.
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("COCINA", substring = true)).fetchSemanticsNodes().size)
    }
}
