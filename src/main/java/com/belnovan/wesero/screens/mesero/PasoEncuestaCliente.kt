/*
 * Holds two steps, Formulario (ordinal 0) and Agradecimiento (ordinal 1).
 */
package com.belnovan.wesero.screens.mesero

internal enum class PasoEncuestaCliente { Formulario, Agradecimiento }
