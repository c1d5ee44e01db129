/*
 * Closed set of outcomes for saving a digital menu: idle, saved, or failed with a message.
 */
package com.belnovan.wesero.viewmodels

/* ─────────────────────────────────────────────────────────────
   Resultado del guardado
───────────────────────────────────────────────────────────── */
sealed class ResultadoMenuDigital {
    data object Inactivo : ResultadoMenuDigital()
    /**
     * Carries the id of the saved menu.
     */
    data class  Guardado(val menuId: String) : ResultadoMenuDigital()

    data class Error(val mensaje: String) : ResultadoMenuDigital()

}
