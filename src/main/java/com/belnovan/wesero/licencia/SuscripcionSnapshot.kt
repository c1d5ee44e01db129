/*
 * Holds a subscription's plan, expiry in epoch milliseconds and active flag, and derives whether
 * it is valid.
 */
package com.belnovan.wesero.licencia

data class SuscripcionSnapshot(
    val plan: PlanLicencia,
    val fechaVencimientoMillis: Long,
    val activa: Boolean,
    val licenciaDocId: String = ""
) {
    /**
     * Rechecked on each read; an expiry equal to the current time already counts as not valid.
     */
    val vigente: Boolean get() = activa && fechaVencimientoMillis > System.currentTimeMillis()
}
