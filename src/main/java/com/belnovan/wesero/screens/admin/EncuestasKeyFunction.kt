/*
 * Maps a list position to that survey's key through the key lambda; out-of-range indices throw.
 */
package com.belnovan.wesero.screens.admin

import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion

internal class EncuestasKeyFunction(
    private val key: (EncuestaSatisfaccion) -> Any,
    private val items: List<EncuestaSatisfaccion>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
