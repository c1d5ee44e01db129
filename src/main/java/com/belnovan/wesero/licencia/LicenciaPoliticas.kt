package com.belnovan.wesero.licencia

object LicenciaPoliticas {

    /**
     * @param restauranteId `null` o vacío si no hay tenant en sesión (se trata como **legado** sin documento de licencia).
     */
    fun capacidades(snapshot: SuscripcionSnapshot?, restauranteId: String?): CapacidadesLicencia {
        if (restauranteId.isNullOrBlank()) {
            return CapacidadesLicencia.legado()
        }
        if (snapshot == null || !snapshot.vigente) {
            return CapacidadesLicencia.soloRenovacion()
        }
        return CapacidadesLicencia.desdePlanVigente(snapshot.plan)
    }
}
