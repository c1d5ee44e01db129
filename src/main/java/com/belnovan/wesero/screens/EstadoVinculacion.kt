package com.belnovan.wesero.screens

/** Estados posibles de la pantalla de vinculación con el código del negocio. */
sealed class EstadoVinculacion {
    /** Escaneando con la cámara. */
    data object Escaneando : EstadoVinculacion()

    /** Buscando el restaurante con el código escaneado o ingresado. */
    data class BuscandoCodigo(val codigo: String) : EstadoVinculacion()

    /**
     * El QR no tiene el formato esperado.
     * Se muestra al usuario para que sepa qué probó y reintente.
     */
    data class QrInvalido(val detalle: String) : EstadoVinculacion()

    /** El código es válido pero no corresponde a ningún negocio registrado. */
    data class CodigoNoEncontrado(val codigo: String) : EstadoVinculacion()

    /**
     * Se encontró el restaurante y el supervisor debe confirmarlo.
     */
    data class Confirmando(val restauranteId: String, val nombre: String) : EstadoVinculacion()

    /** Problema de conexión; guarda el código que se estaba buscando. */
    data class ErrorConexion(val mensaje: String, val codigoOrigen: String) : EstadoVinculacion()

    /** Modo entrada manual abierto por el usuario. */
    data object IngresoManual : EstadoVinculacion()
}
