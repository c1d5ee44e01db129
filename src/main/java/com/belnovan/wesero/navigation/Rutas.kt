/*
 * Defines the app's route strings: constants that are either plain routes or patterns whose braced
 * segments are arguments, plus helpers that build concrete routes by filling those segments in the
 * same order. Free-text values such as names and table labels go through Uri.encode, so a space or
 * slash cannot break the path. Most ids are inserted raw, and booleans become "1" or "0". When a
 * constant gains, loses or reorders a segment, its helper must change the same way, or the built
 * string will no longer match the pattern.
 */
package com.belnovan.wesero.navigation

object Rutas {
    // ── Dispositivo ────────────────────────────────────────────────────────
    const val CARGA     = "carga"
    /**
     * Constants without braces carry no arguments and are used exactly as written, with no helper.
     */
    const val VINCULAR_DISPOSITIVO  = "vincular_dispositivo"
    const val ACTIVAR_LICENCIA      = "activar_licencia"
    const val ESCANER_QR            = "escaner_qr"

    // ── Login (pantallas separadas por rol) ────────────────────────────────
    const val LOGIN_ADMIN      = "login_admin"
    const val LOGIN_COCINA     = "login_cocina"
    const val LOGIN_MESERO     = "login_mesero"

    const val VINCULAR_DESDE_ROL  = "vincular_desde_rol"
    const val LOGIN_SUPERVISOR        = "login_supervisor"
    const val LOGIN_ADMINISTRATIVO    = "login_administrativo"

    // ── Admin ──────────────────────────────────────────────────────────────
    const val PANEL_ADMIN       = "panel_admin"
    const val CODIGO_VINCULACION = "codigo_vinculacion"
    const val MENU_DIGITAL       = "menu_digital"
    const val LOGO_RESTAURANTE   = "logo_restaurante"
    const val IMAGENES_RESTAURANTE = "imagenes_restaurante"
    const val GESTION_PLATILLOS = "gestion_platillos"
    const val CREAR_PLATILLO    = "crear_platillo"
    const val EDITAR_PLATILLO   = "editar_platillo/{platilloId}"
    const val REPORTES_ADMIN    = "reportes_admin"
    const val DETALLE_REPORTE   = "detalle_reporte/{meseroId}/{nombreMesero}"
    const val PANTALLA_COCINA   = "pantalla_cocina"
    const val GESTION_COCINA                 = "gestion_cocina"
    const val SUPERVISOR_ENCUESTAS           = "supervisor_encuestas"
    const val ESCANER_QR_SUPERVISOR          = "escaner_qr_supervisor"
    const val REPORTES_ASISTENCIAS           = "reportes_asistencias_registros"
    const val REPORTES_ENCUESTAS             = "reportes_encuestas"
    const val REPORTES_VENTAS                = "reportes_ventas"
    const val REPORTES_PLATILLOS_MOV         = "reportes_platillos_movimiento"
    const val GESTION_PERSONAL  = "gestion_personal/{modoSupervisor}"  // "0" = admin, "1" = supervisor
    /**
     * Uses the same "0"/"1" flag as GESTION_PERSONAL; crearPersonalRuta builds it.
     */
    const val CREAR_PERSONAL    = "crear_personal/{modoSupervisor}"

    // ── Mesero ─────────────────────────────────────────────────────────────
    const val ENCUESTAS_CALIDAD_MESERO = "encuestas_calidad_mesero/{meseroId}/{nombreMesero}"
    const val PANEL_MESERO          = "panel_mesero/{meseroId}/{nombreMesero}"
    const val ABRIR_ORDEN           = "abrir_orden"
    /**
     * The paraLlevar segment holds "1" or "0" as written by detalleOrden, not "true" or "false".
     */
    const val DETALLE_ORDEN         = "detalle_orden/{ordenId}/{mesa}/{paraLlevar}"
    const val SELECCIONAR_PLATILLOS = "seleccionar_platillos/{ordenId}/{mesa}"
    const val CERRAR_ORDEN          = "cerrar_orden/{ordenId}/{mesa}"
    const val MENU                  = "menu"
    const val LOGIN_EMAIL           = "login_email"
    const val ENCUESTA_SATISFACCION = "encuesta_satisfaccion/{ordenId}/{mesa}/{meseroId}/{meseroNombre}"
    const val CONTROL_ASISTENCIA    = "control_asistencia"
    /**
     * Unlike the other patterns, the id segment here is also encoded by its helper.
     */
    const val ESCANER_ASISTENCIA    = "escaner_asistencia/{regRol}/{regId}/{regNombre}"
    const val PANEL_SUPERVISOR             = "panel_supervisor/{supervisorId}/{supervisorNombre}"
    const val PANEL_ADMINISTRATIVO         = "panel_administrativo/{adminvoId}/{adminvoNombre}"
    const val ESCANER_QR_ADMINISTRATIVO    = "escaner_qr_administrativo"
    const val CONTROL_ASISTENCIA_SUPERVISOR = "control_asistencia_supervisor/{supervisorId}/{supervisorNombre}"

    // ── Helpers ────────────────────────────────────────────────────────────
    fun panelMesero(id: String, nombre: String) =
        "panel_mesero/$id/${android.net.Uri.encode(nombre)}"

    /**
     * Only the name is percent-encoded, so "Ana Luz" becomes "Ana%20Luz". The id goes in
     * unchanged, and an id containing "/" would add an extra segment.
     */
    fun detalleReporte(id: String, nombre: String) =
        "detalle_reporte/$id/${android.net.Uri.encode(nombre)}"

    /**
     * The id is not encoded, so it must already be safe as a single path segment.
     */
    fun editarPlatillo(id: String) = "editar_platillo/$id"

    /**
     * paraLlevar defaults to false. For example, detalleOrden("o7", "Mesa 3", true) gives
     * "detalle_orden/o7/Mesa%203/1", and without the flag the last segment is "0".
     */
    fun detalleOrden(ordenId: String, mesa: String, paraLlevar: Boolean = false) =
        "detalle_orden/$ordenId/${android.net.Uri.encode(mesa)}/${if (paraLlevar) 1 else 0}"

    /**
     * Uses the same ordenId/encoded-mesa shape as cerrarOrden, so both fill two segments after the
     * prefix.
     */
    fun seleccionarPlatillos(ordenId: String, mesa: String) =
        "seleccionar_platillos/$ordenId/${android.net.Uri.encode(mesa)}"

    fun cerrarOrden(ordenId: String, mesa: String) =
        "cerrar_orden/$ordenId/${android.net.Uri.encode(mesa)}"

    /**
     * Argument order must follow the pattern: order, encoded table, raw waiter id, encoded waiter
     * name.
     */
    fun encuestaSatisfaccion(ordenId: String, mesa: String, meseroId: String, meseroNombre: String) =
        "encuesta_satisfaccion/$ordenId/${android.net.Uri.encode(mesa)}/$meseroId/${android.net.Uri.encode(meseroNombre)}"

    fun encuestasCalidadMesero(meseroId: String, nombreMesero: String) =
        "encuestas_calidad_mesero/$meseroId/${android.net.Uri.encode(nombreMesero)}"

    /**
     * gestionPersonal(true) gives "gestion_personal/1", the supervisor form of the flag.
     */
    fun gestionPersonal(esSupervisor: Boolean) =
        "gestion_personal/${if (esSupervisor) 1 else 0}"

    fun crearPersonalRuta(esSupervisor: Boolean) =
        "crear_personal/${if (esSupervisor) 1 else 0}"

    /**
     * regRol is inserted raw, while regId and regNombre are both encoded.
     */
    fun escanerAsistencia(regRol: String, regId: String, regNombre: String) =
        "escaner_asistencia/$regRol/${android.net.Uri.encode(regId)}/${android.net.Uri.encode(regNombre)}"

    fun panelSupervisor(id: String, nombre: String) =
        "panel_supervisor/$id/${android.net.Uri.encode(nombre)}"

    fun panelAdministrativo(id: String, nombre: String) =
        "panel_administrativo/$id/${android.net.Uri.encode(nombre)}"

    /**
     * Fills the same supervisorId/supervisorNombre pair as panelSupervisor, with only the name
     * encoded.
     */
    fun controlAsistenciaSupervisor(supervisorId: String, supervisorNombre: String) =
        "control_asistencia_supervisor/$supervisorId/${android.net.Uri.encode(supervisorNombre)}"
}
