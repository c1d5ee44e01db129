package com.belnovan.wesero.data.entidades

// Encuesta de Satisfacción
data class EncuestaSatisfaccion(
    val id: String = "",
    val ordenId: String = "",
    val mesa: String = "",
    val meseroId: String = "",
    val meseroNombre: String = "",
    val p1AtencionAmable: Boolean = false,    // ¿El mesero fue amable y atento?
    val p2TiempoEsperaOk: Boolean = false,    // ¿El tiempo de espera fue aceptable?
    val p3ComidaExpectativas: Boolean = false, // ¿La comida cumplió tus expectativas?
    val p4Recomendaria: Boolean = false,       // ¿Recomendarías nuestro servicio?
    val sugerenciaMejora: String = "",         // Texto libre
    val timestamp: Long = System.currentTimeMillis(),
    val restauranteId: String = ""
) {
    // Retorna valor entre 0.0 y 1.0 (respuestas SI / 4)
    val puntajeNormalizado: Double
        get() {
            val respuestas = listOf(p1AtencionAmable, p2TiempoEsperaOk, p3ComidaExpectativas, p4Recomendaria)
            // Each yes answer adds 0.25, so three of four yes gives 0.75. The divisor is always
            // 4.0, so all-false defaults give 0.0.
            return respuestas.count { it }.toDouble() / 4.0
        }
}
