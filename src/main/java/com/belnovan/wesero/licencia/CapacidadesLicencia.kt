/*
 * Describes which app modules a restaurant's license enables, as one boolean per module plus two
 * flags for the session's state. The companion builds each instance the shown code uses: legado
 * for sessions without a restauranteId, soloRenovacion for a missing or expired subscription, and
 * desdePlanVigente for a current plan. LicenciaPoliticas.capacidades checks those cases in that
 * order and returns the matching factory result. Plans add modules as they rise, so BASICO enables
 * the fewest modules and RESTAURANTERO enables every one.
 */
package com.belnovan.wesero.licencia

/**
 * Qué módulos están habilitados según la licencia.
 */
data class CapacidadesLicencia(
    /** Sin `restauranteId` en sesión (modo legado sin documento). Ignora políticas por plan. */
    val modoLegadoSinDocumento: Boolean,
    /** Licencia vencida: solo renovación; el resto deshabilitado. */
    val licenciaVencida: Boolean,
    val platillos: Boolean,
    val personal: Boolean,
    val controlAsistencia: Boolean,
    val reporteVentas: Boolean,
    val reporteEncuestas: Boolean,
    val reportePlatillosMovimiento: Boolean,
    val reporteAsistencias: Boolean,
    val cocinaGestion: Boolean,
    /** Módulo info restaurante (vigente, cualquier plan). */
    val infoRestaurante: Boolean,
    /** QR de vinculación de meseros. */
    val codigoQrVinculacion: Boolean,
    val menuDigital: Boolean,
    val supervisorDesdeLoginAdmin: Boolean,
    val administrativo: Boolean,
    /** Botón Cocina en el menú principal del administrador. @see [cocinaGestion]. */
    val cocinaBotonMenuPrincipal: Boolean,
    val encuestaPostVenta: Boolean,
    val encuestasCalidadEnPersonal: Boolean,
    val supervisorPanelCompleto: Boolean,
) {
    /**
     * Each factory spells out all flags by name, so adding a field to the class means setting it
     * in all five constructions below.
     */
    companion object {
        /**
         * Every module flag is true and modoLegadoSinDocumento is set, so plan limits do not
         * apply; licenciaVencida stays false.
         */
        fun legado(): CapacidadesLicencia = CapacidadesLicencia(
            modoLegadoSinDocumento = true,
            licenciaVencida = false,
            platillos = true,
            personal = true,
            controlAsistencia = true,
            reporteVentas = true,
            reporteEncuestas = true,
            reportePlatillosMovimiento = true,
            reporteAsistencias = true,
            cocinaGestion = true,
            infoRestaurante = true,
            codigoQrVinculacion = true,
            menuDigital = true,
            supervisorDesdeLoginAdmin = true,
            administrativo = true,
            cocinaBotonMenuPrincipal = true,
            encuestaPostVenta = true,
            encuestasCalidadEnPersonal = true,
            supervisorPanelCompleto = true,
        )

        /**
         * Every module flag is false and only licenciaVencida is true, which lets callers tell an
         * expired license apart from a current plan that merely lacks a module.
         */
        fun soloRenovacion(): CapacidadesLicencia = CapacidadesLicencia(
            modoLegadoSinDocumento = false,
            licenciaVencida = true,
            platillos = false,
            personal = false,
            controlAsistencia = false,
            reporteVentas = false,
            reporteEncuestas = false,
            reportePlatillosMovimiento = false,
            reporteAsistencias = false,
            cocinaGestion = false,
            infoRestaurante = false,
            codigoQrVinculacion = false,
            menuDigital = false,
            supervisorDesdeLoginAdmin = false,
            administrativo = false,
            cocinaBotonMenuPrincipal = false,
            encuestaPostVenta = false,
            encuestasCalidadEnPersonal = false,
            supervisorPanelCompleto = false,
        )

        /**
         * Assumes a current license: modoLegadoSinDocumento and licenciaVencida are false in every
         * branch.
         */
        fun desdePlanVigente(plan: PlanLicencia): CapacidadesLicencia {
            // The when has no else, so adding a PlanLicencia constant stops compilation until it
            // gets its own branch here. Example: a current snapshot with plan EMPRENDEDOR yields
            // cocinaGestion true but controlAsistencia false.
            return when (plan) {
                // Enables only platillos, personal, reporteVentas, infoRestaurante and
                // codigoQrVinculacion; kitchen, attendance, surveys, menuDigital, supervisor and
                // administrativo modules stay off.
                PlanLicencia.BASICO -> CapacidadesLicencia(
                    modoLegadoSinDocumento = false,
                    licenciaVencida = false,
                    platillos = true,
                    personal = true,
                    controlAsistencia = false,
                    reporteVentas = true,
                    reporteEncuestas = false,
                    reportePlatillosMovimiento = false,
                    reporteAsistencias = false,
                    cocinaGestion = false,
                    infoRestaurante = true,
                    codigoQrVinculacion = true,
                    menuDigital = false,
                    supervisorDesdeLoginAdmin = false,
                    administrativo = false,
                    cocinaBotonMenuPrincipal = false,
                    encuestaPostVenta = false,
                    encuestasCalidadEnPersonal = false,
                    supervisorPanelCompleto = false,
                )
                // Same as BASICO plus reportePlatillosMovimiento, cocinaGestion and
                // cocinaBotonMenuPrincipal; attendance, surveys, menuDigital, supervisor and
                // administrativo modules stay off.
                PlanLicencia.EMPRENDEDOR -> CapacidadesLicencia(
                    modoLegadoSinDocumento = false,
                    licenciaVencida = false,
                    platillos = true,
                    personal = true,
                    controlAsistencia = false,
                    reporteVentas = true,
                    reporteEncuestas = false,
                    reportePlatillosMovimiento = true,
                    reporteAsistencias = false,
                    cocinaGestion = true,
                    infoRestaurante = true,
                    codigoQrVinculacion = true,
                    menuDigital = false,
                    supervisorDesdeLoginAdmin = false,
                    administrativo = false,
                    cocinaBotonMenuPrincipal = true,
                    encuestaPostVenta = false,
                    encuestasCalidadEnPersonal = false,
                    supervisorPanelCompleto = false,
                )
                // Every module flag is true, matching legado except that modoLegadoSinDocumento is
                // false.
                PlanLicencia.RESTAURANTERO -> CapacidadesLicencia(
                    modoLegadoSinDocumento = false,
                    licenciaVencida = false,
                    platillos = true,
                    personal = true,
                    controlAsistencia = true,
                    reporteVentas = true,
                    reporteEncuestas = true,
                    reportePlatillosMovimiento = true,
                    reporteAsistencias = true,
                    cocinaGestion = true,
                    infoRestaurante = true,
                    codigoQrVinculacion = true,
                    menuDigital = true,
                    supervisorDesdeLoginAdmin = true,
                    administrativo = true,
                    cocinaBotonMenuPrincipal = true,
                    encuestaPostVenta = true,
                    encuestasCalidadEnPersonal = true,
                    supervisorPanelCompleto = true,
                )
            }
        }
    }
}
