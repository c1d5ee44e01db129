package com.belnovan.wesero.data

import com.google.firebase.firestore.DocumentSnapshot
import com.belnovan.wesero.data.entidades.DetalleOrden
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.data.entidades.ItemCocina
import com.belnovan.wesero.data.entidades.MenuDigital
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.NotificacionMesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.PedidoCocina
import com.belnovan.wesero.data.entidades.Platillo
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.data.entidades.RolPersonal
import com.belnovan.wesero.data.entidades.TamanoPlatillo
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia
import com.belnovan.wesero.licencia.PlanLicencia
import com.belnovan.wesero.licencia.SuscripcionSnapshot
import java.time.LocalDate
import java.time.ZoneId

// ── Personal ──────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toMesero(): Mesero? = try {
    Mesero(
        id                  = id,
        nombre              = getString("nombre") ?: return null,
        codigo              = getString("codigo") ?: return null,
        activo              = getBoolean("activo") ?: true,
        fechaCreacion       = getLong("fechaCreacion") ?: System.currentTimeMillis(),
        rol                 = RolPersonal.fromStored(getString("rol")),
        contrasenaSupervisor = getString("contrasenaSupervisor") ?: ""
    )
} catch (e: Exception) { null }

private fun Mesero.toMap() = mapOf(
    "nombre"               to nombre,
    "codigo"               to codigo,
    "activo"               to activo,
    "fechaCreacion"        to fechaCreacion,
    "rol"                  to rol.name,
    "contrasenaSupervisor" to contrasenaSupervisor
)

// ── Asistencia ────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toRegistroAsistencia(): RegistroAsistencia? = try {
    val tipo = TipoRegistroAsistencia.fromStored(getString("tipo")) ?: return null
    RegistroAsistencia(
        id                   = id,
        personalId           = getString("personalId") ?: return null,
        personalNombre       = getString("personalNombre") ?: "",
        tipo                 = tipo,
        marcaEnMillis        = getLong("marcaEnMillis") ?: System.currentTimeMillis(),
        diaLocal             = getString("diaLocal") ?: return null,
        registradoPorRol     = getString("registradoPorRol") ?: "",
        registradoPorId      = getString("registradoPorId") ?: "",
        registradoPorNombre  = getString("registradoPorNombre") ?: "",
        esCierreAutomatico   = getBoolean("esCierreAutomatico") ?: false
    )
} catch (_: Exception) { null }

fun RegistroAsistencia.toMapAsistencia() = mapOf(
    "personalId"          to personalId,
    "personalNombre"      to personalNombre,
    "tipo"                to tipo.name,
    "marcaEnMillis"       to marcaEnMillis,
    "diaLocal"            to diaLocal,
    "registradoPorRol"    to registradoPorRol,
    "registradoPorId"     to registradoPorId,
    "registradoPorNombre" to registradoPorNombre,
    "esCierreAutomatico"  to esCierreAutomatico
)

/** Fin de jornada local = 23:59:59.999 del día dado, en la zona del sistema. */
fun finDelDiaMillisLocal(diaLocal: String): Long {
    val zona = ZoneId.systemDefault()
    return LocalDate.parse(diaLocal)
        .atTime(23, 59, 59, 999_000_000)
        .atZone(zona)
        .toInstant()
        .toEpochMilli()
}

// ── Platillo ──────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toPlatillo(): Platillo? = try {
    @Suppress("UNCHECKED_CAST")
    val tamanosRaw = (get("tamanos") as? List<Map<String, Any>>) ?: emptyList()
    Platillo(
        id          = id,
        nombre      = getString("nombre") ?: return null,
        descripcion = getString("descripcion") ?: "",
        precio      = getDouble("precio") ?: return null,
        categoria   = getString("categoria") ?: "General",
        disponible  = getBoolean("disponible") ?: true,
        tipoIcono   = getString("tipoIcono") ?: "ninguno",
        imagenUri   = getString("imagenUri"),
        tamanos     = tamanosRaw.map { m ->
            TamanoPlatillo(
                nombre = (m["nombre"] as? String) ?: "",
                precio = (m["precio"] as? Double) ?: (m["precio"] as? Long)?.toDouble() ?: 0.0
            )
        }
    )
} catch (_: Exception) { null }

private fun Platillo.toMap() = mapOf(
    "nombre" to nombre, "descripcion" to descripcion,
    "precio" to precio, "categoria" to categoria,
    "disponible" to disponible, "tipoIcono" to tipoIcono,
    "imagenUri" to imagenUri,
    "tamanos"   to tamanos.map { mapOf("nombre" to it.nombre, "precio" to it.precio) }
)

// ── Orden ─────────────────────────────────────────────────────────────────────

fun DocumentSnapshot.toOrden(): Orden? = try {
    Orden(
        id            = id,
        meseroId      = getString("meseroId") ?: return null,
        mesa          = getString("mesa") ?: return null,
        personas      = getLong("personas")?.toInt() ?: 0,
        estado        = getString("estado") ?: "ABIERTA",
        fechaApertura = getLong("fechaApertura") ?: System.currentTimeMillis(),
        fechaCierre   = getLong("fechaCierre"),
        total         = getDouble("total") ?: 0.0,
        notas         = getString("notas") ?: "",
        metodoPago    = getString("metodoPago"),
        paraLlevar    = getBoolean("paraLlevar") ?: false
    )
} catch (_: Exception) { null }

private fun Orden.toMap() = mapOf(
    "meseroId" to meseroId, "mesa" to mesa, "personas" to personas,
    "estado" to estado, "fechaApertura" to fechaApertura,
    "fechaCierre" to fechaCierre, "total" to total,
    "notas" to notas, "metodoPago" to metodoPago,
    "paraLlevar" to paraLlevar
)

/** `platilloId` puede estar guardado como texto o como número. */
private fun DocumentSnapshot.platilloIdDesdeFirestore(): String =
    when (val s = get("platilloId") as? String) {
        null -> getLong("platilloId")?.toString() ?: ""
        else -> if (s.isBlank()) getLong("platilloId")?.toString() ?: "" else s
    }

// ── DetalleOrden ──────────────────────────────────────────────────────────────

fun DocumentSnapshot.toDetalleOrden(ordenId: String): DetalleOrden? = try {
    val nombre = getString("nombrePlatillo") ?: return null
    val idFs = platilloIdDesdeFirestore()
    val platilloId = if (idFs.isNotBlank()) idFs else "_nombre:$nombre"
    DetalleOrden(
        id             = id,
        ordenId        = ordenId,
        platilloId     = platilloId,
        nombrePlatillo = nombre,
        cantidad       = getLong("cantidad")?.toInt() ?: return null,
        precioUnitario = getDouble("precioUnitario") ?: return null,
        notas          = getString("notas") ?: "",
        restauranteId  = getString("restauranteId") ?: "",
        tamanoNombre   = getString("tamanoNombre") ?: ""
    )
} catch (_: Exception) { null }

private fun DetalleOrden.toMap() = mapOf(
    "platilloId"     to platilloId,
    "nombrePlatillo" to nombrePlatillo,
    "cantidad"       to cantidad,
    "precioUnitario" to precioUnitario,
    "notas"          to notas,
    "restauranteId"  to restauranteId,
    "tamanoNombre"   to tamanoNombre
)

// ── PedidoCocina ──────────────────────────────────────────────────────────────

fun DocumentSnapshot.toPedidoCocina(): PedidoCocina? = try {
    @Suppress("UNCHECKED_CAST")
    val itemsRaw = get("items") as? List<Map<String, Any>> ?: emptyList()
    PedidoCocina(
        id           = id,
        ordenId      = getString("ordenId") ?: "",
        mesa         = getString("mesa") ?: return null,
        meseroId     = getString("meseroId") ?: "",
        meseroNombre = getString("meseroNombre") ?: "",
        items        = itemsRaw.map { m ->
            ItemCocina(
                nombre   = m["nombre"] as? String ?: "",
                cantidad = (m["cantidad"] as? Long)?.toInt() ?: 0,
                notas    = m["notas"] as? String ?: ""
            )
        },
        estado     = getString("estado") ?: "PENDIENTE",
        timestamp  = getLong("timestamp") ?: System.currentTimeMillis(),
        paraLlevar = getBoolean("paraLlevar") ?: false
    )
} catch (_: Exception) { null }

private fun PedidoCocina.toMap() = mapOf(
    "ordenId" to ordenId, "mesa" to mesa,
    "meseroId" to meseroId, "meseroNombre" to meseroNombre,
    "items" to items.map { mapOf("nombre" to it.nombre, "cantidad" to it.cantidad, "notas" to it.notas) },
    "estado" to estado, "timestamp" to timestamp, "paraLlevar" to paraLlevar
)

// ── NotificacionMesero ────────────────────────────────────────────────────────

fun DocumentSnapshot.toNotificacion(): NotificacionMesero? = try {
    NotificacionMesero(
        id        = id,
        meseroId  = getString("meseroId") ?: return null,
        mesa      = getString("mesa") ?: "",
        leida     = getBoolean("leida") ?: false,
        timestamp = getLong("timestamp") ?: System.currentTimeMillis()
    )
} catch (_: Exception) { null }

// ── MenuDigital ───────────────────────────────────────────────────────────────

fun DocumentSnapshot.toMenuDigital(): MenuDigital? = try {
    MenuDigital(
        id         = id,
        nombre     = getString("nombre") ?: return null,
        layoutId   = (getLong("layoutId") ?: 1).toInt(),
        categorias = (get("categorias") as? List<String>) ?: emptyList(),
        activo     = getBoolean("activo") ?: true,
        creadoEn   = getLong("creadoEn") ?: System.currentTimeMillis()
    )
} catch (_: Exception) { null }

private fun MenuDigital.toMap() = mapOf(
    "nombre" to nombre, "layoutId" to layoutId,
    "categorias" to categorias, "activo" to activo, "creadoEn" to creadoEn
)

// ── EncuestaSatisfaccion ───────────────────────────────────────────────────────

fun DocumentSnapshot.toEncuestaSatisfaccion(): EncuestaSatisfaccion? = try {
    EncuestaSatisfaccion(
        id                 = id,
        ordenId            = getString("ordenId") ?: "",
        mesa               = getString("mesa") ?: "",
        meseroId           = getString("meseroId") ?: "",
        meseroNombre       = getString("meseroNombre") ?: "",
        p1AtencionAmable   = getBoolean("p1AtencionAmable") ?: false,
        p2TiempoEsperaOk   = getBoolean("p2TiempoEsperaOk") ?: false,
        p3ComidaExpectativas = getBoolean("p3ComidaExpectativas") ?: false,
        p4Recomendaria     = getBoolean("p4Recomendaria") ?: false,
        sugerenciaMejora   = getString("sugerenciaMejora") ?: "",
        timestamp          = getLong("timestamp") ?: System.currentTimeMillis(),
        restauranteId      = getString("restauranteId") ?: ""
    )
} catch (_: Exception) { null }

fun EncuestaSatisfaccion.toMapEncuesta() = mapOf(
    "ordenId" to ordenId, "mesa" to mesa,
    "meseroId" to meseroId, "meseroNombre" to meseroNombre,
    "p1AtencionAmable" to p1AtencionAmable, "p2TiempoEsperaOk" to p2TiempoEsperaOk,
    "p3ComidaExpectativas" to p3ComidaExpectativas, "p4Recomendaria" to p4Recomendaria,
    "sugerenciaMejora" to sugerenciaMejora, "timestamp" to timestamp,
    "restauranteId" to restauranteId
)

// ── Licencia / Suscripción ────────────────────────────────────────────────────

fun DocumentSnapshot.toSuscripcionSnapshot(): SuscripcionSnapshot? = try {
    val plan = PlanLicencia.desdeFirestore(getString("plan") ?: return null)
    val ts = getTimestamp("fechaVencimiento")
    val vence = ts?.toDate()?.time
        ?: (getLong("fechaVencimiento") ?: 0L)
    SuscripcionSnapshot(
        plan        = plan,
        vence       = vence,
        activa      = getBoolean("activa") ?: true,
        licenciaDocId = getString("licenciaDocId") ?: "",
    )
} catch (_: Exception) { null }
