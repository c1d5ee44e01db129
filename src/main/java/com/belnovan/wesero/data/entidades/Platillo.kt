package com.belnovan.wesero.data.entidades

/**
 * Modelo de datos del menú.
 *
 * @param tipoIcono       Tipo de ícono predefinido (sin imagen personalizada).
 * @param imagenUri       Ruta de foto opcional para miniatura.
 * @param tamanos         Tamaños con precio propio opcionales.
 */
data class Platillo(
    val id: String = "",
    val nombre: String = "",
    val descripcion: String = "",
    val precio: Double = 0.0,
    val categoria: String = "General",
    val disponible: Boolean = true,
    val tipoIcono: String = "ninguno",
    val imagenUri: String? = null,
    val tamanos: List<TamanoPlatillo> = emptyList()
) {
    /**
     * True only when at least one size is listed; the default empty tamanos list makes this false.
     */
    val tieneTamanos: Boolean get() = tamanos.isNotEmpty()
}
