/*
 * Maps a lazy-list index to a content type by applying contentType to the item at that index.
 */
package com.belnovan.wesero.screens.admin

private class ControlAsistenciaContentType(
                                private val contentType: (item: Any) -> Any?,
                                private val items: List<Any>,
                            ) : (Int) -> Any? {
                                /**
                                 * An index outside 0 until items.size throws
                                 * IndexOutOfBoundsException.
                                 */
                                override fun invoke(index: Int) = contentType(items[index])
                            }
