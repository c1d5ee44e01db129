package com.belnovan.wesero.utils

/** Pie de PDF y nombre para CSV con el nombre del negocio. */
data class PdfReporteBranding(val nombreRestaurante: String?) {

    fun etiquetaPie(documento: String): String {
        // Null, empty or whitespace-only names fall back to "Restaurante"; "  Casa  " becomes
        // "Casa".
        val rest = nombreRestaurante?.trim().orEmpty().ifBlank { "Restaurante" }
        return "$rest — $documento · Wesero"
    }

    fun nombreParaCsv(): String =
        nombreRestaurante?.trim().orEmpty().ifBlank { "Restaurante" }
}
