/*
 * Renders one attendance row of a lazy list by unpacking the item at the index and passing it,
 * with the matching Mesero, to TarjetaPersonalAsistencia.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.RegistroAsistencia

private class ControlAsistenciaItemContent(
                                private val items: List<Any>,
                                private val meseroPorId: Map<String, Mesero>
                            ) {
                                @Composable
                                operator fun invoke(scope: LazyItemScope, index: Int) {
                                    // Each item must be a Triple of mesero id, name and that
                                    // person's RegistroAsistencia entries, in this order.
                                    val (meseroId, nombre, etapas) = items[index] as Triple<String, String, List<RegistroAsistencia>>

                                    // A meseroId missing from meseroPorId passes null as the
                                    // Mesero.
                                    TarjetaPersonalAsistencia(nombre, meseroPorId[meseroId], etapas)
                                }
                            }
