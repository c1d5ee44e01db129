/*
 * Round-trip tests of FirestoreService mappers against a random restaurant id. They also check how
 * LicenciaPoliticas turns a subscription snapshot into module capabilities. Suspend writes and
 * reads run inside runBlocking. Listener-backed flows are read through primero, which pumps the
 * main looper until the first value arrives. The licence tests seed subscriptions with
 * PruebaApp.suscribir and read them back through suscripcionRestaurante.
 */
package com.belnovan.wesero.data

import android.os.Looper
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.data.entidades.TamanoPlatillo
import com.belnovan.wesero.licencia.CapacidadesLicencia
import com.belnovan.wesero.licencia.LicenciaPoliticas
import com.belnovan.wesero.licencia.PlanLicencia
import com.belnovan.wesero.licencia.SuscripcionSnapshot
import com.belnovan.wesero.PruebaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The mappers: what one FirestoreService member writes, the member that reads it gets back. */
@RunWith(RobolectricTestRunner::class)
class DatosTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own random restaurant and
     * empty collections.
     */
    private val servicio = FirestoreService("rest-" + UUID.randomUUID())

    /** First value of a listener flow; listeners are delivered on the main looper. */
    private fun <T> primero(flow: Flow<T>): T {
        // Collects on Dispatchers.Unconfined, so collection starts at once on the calling thread.
        // The main looper is then idled up to 20 times until a value is captured.
        val valores = mutableListOf<T>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch { valores += flow.first() }
        repeat(20) { if (valores.isEmpty()) shadowOf(Looper.getMainLooper()).idle() }
        // Cancels the collector in case no value arrived; single() then fails the test on an empty
        // list.
        job.cancel()
        return valores.single()
    }

    @Test
    fun elPersonalSeLeeTalComoSeGuardo() = runBlocking {
        val luis = Mesero(nombre = "Luis", codigo = "123456", rol = RolPersonal.SUPERVISOR, contrasenaSupervisor = "clave")
        val id = servicio.agregarMesero(luis)
        // Equality with the copy that has the assigned id means every field survives the round
        // trip, including the supervisor password. An unknown code returns null.
        assertEquals(luis.copy(id = id), servicio.buscarMeseroPorCodigo("123456"))
        assertNull(servicio.buscarMeseroPorCodigo("654321"))
    }

    @Test
    fun losPlatillosConservanPrecioYTamanos() = runBlocking {
        val tacos = Platillo(
            nombre = "Tacos", precio = 45.5, categoria = "Comida", tipoIcono = "taco",
            tamanos = listOf(TamanoPlatillo("Chico", 40.0), TamanoPlatillo("Grande", 60.0))
        )
        val id = servicio.agregarPlatillo(tacos)
        // The fresh restaurant holds only this dish, so the list must contain exactly it, with its
        // price and both sizes intact.
        assertEquals(listOf(tacos.copy(id = id)), primero(servicio.todosPlatillos))
    }

    @Test
    fun cerrarUnaOrdenSumaSusLineas() = runBlocking {
        val ordenId = servicio.abrirOrden(Orden(meseroId = "m1", mesa = "Mesa 4", personas = 3))
        // A newly opened order appears in its waiter's open list.
        assertEquals(listOf("Mesa 4"), primero(servicio.ordenesAbiertasPorMesero("m1")).map { it.mesa })
        servicio.agregarDetalle(DetalleOrden(ordenId = ordenId, platilloId = "p1", nombrePlatillo = "Tacos", cantidad = 2, precioUnitario = 45.5))
        servicio.agregarDetalle(DetalleOrden(ordenId = ordenId, platilloId = "p2", nombrePlatillo = "Agua", cantidad = 1, precioUnitario = 20.0, tamanoNombre = "Grande"))
        // Compared as a set so the check does not depend on the order the query returns lines.
        assertEquals(setOf("Tacos", "Agua"), servicio.detallesPorOrdenSync(ordenId).map { it.nombrePlatillo }.toSet())

        servicio.cerrarOrden(ordenId, "TARJETA")

        val cerrada = primero(servicio.todasOrdenesCerradas).single()
        // The total is 2 × 45.5 + 1 × 20.0 = 111.0, compared with a 0.001 tolerance because it is
        // a Double.
        assertEquals(111.0, cerrada.total, 0.001)
        assertEquals("TARJETA", cerrada.metodoPago)
        // A closed order leaves the waiter's open list.
        assertTrue(primero(servicio.ordenesAbiertasPorMesero("m1")).isEmpty())
    }

    @Test
    fun laSuscripcionDelServidorDaLasCapacidadesDeSuPlan() {
        val id = "rest-" + UUID.randomUUID()
        PruebaApp.suscribir(id, "EMPRENDEDOR")
        val snapshot = primero(FirestoreService(id).suscripcionRestaurante)
        assertEquals(PlanLicencia.EMPRENDEDOR, snapshot?.plan)
        // The capabilities derived from the stored snapshot must equal those built straight from
        // the same plan.
        assertEquals(CapacidadesLicencia.desdePlanVigente(PlanLicencia.EMPRENDEDOR), LicenciaPoliticas.capacidades(snapshot, id))
    }

    @Test
    fun sinDocumentoOVencidaSoloQuedaRenovar() {
        val id = "rest-" + UUID.randomUUID()
        // With no snapshot and no restaurant id, the policy falls back to legacy capabilities.
        // With an id but no document, only renewal is allowed.
        assertEquals(CapacidadesLicencia.legado(), LicenciaPoliticas.capacidades(null, null))
        assertNull(primero(FirestoreService(id).suscripcionRestaurante))
        assertEquals(CapacidadesLicencia.soloRenovacion(), LicenciaPoliticas.capacidades(null, id))

        // dias = -1 writes a subscription that reads back as no longer in force.
        PruebaApp.suscribir(id, "RESTAURANTERO", dias = -1)
        val vencida = primero(FirestoreService(id).suscripcionRestaurante)
        assertFalse(vencida!!.vigente)
        assertTrue(LicenciaPoliticas.capacidades(vencida, id).licenciaVencida)
    }

    @Test
    fun cadaPlanVigenteHabilitaSusModulos() {
        // Expiry is set 86_400_000 ms (24 h) ahead with activa true, so only the plan varies
        // between the three cases.
        fun con(plan: PlanLicencia) = LicenciaPoliticas.capacidades(
            SuscripcionSnapshot(plan, System.currentTimeMillis() + 86_400_000, activa = true), "rest-x"
        )
        val basico = con(PlanLicencia.BASICO)
        val emprendedor = con(PlanLicencia.EMPRENDEDOR)
        val restaurantero = con(PlanLicencia.RESTAURANTERO)
        assertTrue(basico.reporteVentas && !basico.cocinaGestion && !basico.menuDigital)
        assertTrue(emprendedor.cocinaGestion && emprendedor.cocinaBotonMenuPrincipal && !emprendedor.controlAsistencia)
        assertTrue(restaurantero.menuDigital && restaurantero.controlAsistencia && restaurantero.encuestaPostVenta)
        // An inactive subscription disables dishes even with an expiry of Long.MAX_VALUE.
        assertFalse(LicenciaPoliticas.capacidades(SuscripcionSnapshot(PlanLicencia.RESTAURANTERO, Long.MAX_VALUE, activa = false), "rest-x").platillos)
    }
}
