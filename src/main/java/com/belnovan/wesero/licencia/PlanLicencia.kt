package com.belnovan.wesero.licencia

/**
 * Nivel de licencia en modelo **aditivo** (mínimo → máximo): cada plan superior añade capacidades sobre el anterior.
 *
 * Si el valor en Firestore no es reconocido se usa [RESTAURANTERO].
 */
enum class PlanLicencia {
    BASICO,
    EMPRENDEDOR,
    RESTAURANTERO,
    ;

    companion object {
        fun desdeFirestore(valor: String?): PlanLicencia = when (valor?.trim()?.uppercase()) {
            "BASICO" -> BASICO
            "EMPRENDEDOR" -> EMPRENDEDOR
            "RESTAURANTERO" -> RESTAURANTERO
            else -> RESTAURANTERO
        }

        fun etiqueta(plan: PlanLicencia): String = when (plan) {
            BASICO -> "Básico"
            EMPRENDEDOR -> "Emprendedor"
            RESTAURANTERO -> "Restaurantero"
        }
    }
}
