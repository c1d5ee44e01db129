/*
 * Pair of millisecond bounds passed to the ranged attendance query.
 */
package com.belnovan.wesero.viewmodels

data class RangoFecha(val inicio: Long, val fin: Long)
