package com.belnovan.wesero.data

/** Resultado de buscar un restaurante. */
sealed class ResultadoBusqueda {
    /**
     * Sealed, so a when over results must handle all three cases.
     */
    data class Encontrado(val restauranteId: String, val nombre: String) : ResultadoBusqueda()
    data object NoEncontrado : ResultadoBusqueda()
    /** Falló la búsqueda por error de red. */
    data class ErrorRed(val mensaje: String) : ResultadoBusqueda()
}
