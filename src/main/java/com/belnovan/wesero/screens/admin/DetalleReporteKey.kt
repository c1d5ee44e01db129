/*
 * Turns an item-based key function into an index-based one, so the list can ask for the key at
 * each position.
 */
package com.belnovan.wesero.screens.admin

private class DetalleReporteKey(
                                private val key: (item: Any) -> Any,
                                private val items: List<Any>,
                            ) : (Int) -> Any {
                                override fun invoke(index: Int) = key(items[index])
                            }
