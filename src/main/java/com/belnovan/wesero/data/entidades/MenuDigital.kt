/*
 * Defines a fixed catalogue of ten menu layouts and a digital-menu record that selects one of them
 * by numeric id. The record's default layoutId of 1 matches the first catalogue entry.
 */
package com.belnovan.wesero.data.entidades

/**
 * Each entry holds an id, a name, a description, two colours as 0xFF-prefixed hex Longs, and an
 * emoji. Ids run 1 to 10 in list order, so id 3 sits at index 2.
 */
val LAYOUTS_DISPONIBLES: List<LayoutMenuInfo> = listOf(
    LayoutMenuInfo(1,  "Estándar",            "Diseño limpio y moderno, apto para cualquier restaurante",       0xFF212121L, 0xFFFFFFFFL, "🍽️"),
    LayoutMenuInfo(2,  "Italiano",            "Colores verde, rojo y crema, tipografía elegante",              0xFF8B0000L, 0xFFFFFDD0L, "🍕"),
    LayoutMenuInfo(3,  "Francés",             "Azul marino y dorado, estilo bistró refinado",                 0xFF002395L, 0xFFD4AF37L, "🥐"),
    LayoutMenuInfo(4,  "Mexicano",            "Colores vibrantes, naranja y turquesa festivos",               0xFFCC4400L, 0xFFFFD700L, "🌮"),
    LayoutMenuInfo(5,  "Niños",               "Colores vivos, tipografía redondeada y alegre",                0xFFFF6B6BL, 0xFFFFE66DL, "🎈"),
    LayoutMenuInfo(6,  "Japonés",             "Minimalista, rojo y blanco, toque zen",                        0xFFCC0000L, 0xFFFAFAFAL, "🍣"),
    LayoutMenuInfo(7,  "Mariscos",            "Azules oceánicos, ambiente marinero",                          0xFF1565C0L, 0xFFE3F2FDL, "🦞"),
    LayoutMenuInfo(8,  "Parrilla / BBQ",      "Tonos oscuros madera y fuego, estilo rústico",                 0xFF3E2723L, 0xFFFF8F00L, "🥩"),
    LayoutMenuInfo(9,  "Vegano / Saludable",  "Verdes frescos, tipografía orgánica y natural",                0xFF1B5E20L, 0xFFF9FBE7L, "🥗"),
    LayoutMenuInfo(10, "Fine Dining",         "Negro y oro, lujo y elegancia minimalista",                    0xFF000000L, 0xFFD4AF37L, "✨")
)

/**
 * Every property has a default, so the class can be built with no arguments. creadoEn reads the
 * clock when each instance is created.
 */
data class MenuDigital(
    val id: String = "",
    val nombre: String = "",
    val layoutId: Int = 1,
    val categorias: List<String> = emptyList(),
    val activo: Boolean = true,
    val creadoEn: Long = System.currentTimeMillis()
)
