package com.belnovan.wesero.screens

/**
 * Resultado de parsear un QR:
 *  - `EsCodigo`: código de un negocio.
 *  - `EsUid`: UID de otro usuario.
 */
sealed class ResultadoQr {
    /**
     * Both variants carry a display name alongside the parsed value.
     */
    data class EsCodigo(val codigo: String, val nombre: String) : ResultadoQr()
    data class EsUid(val uid: String, val nombre: String) : ResultadoQr()
}
