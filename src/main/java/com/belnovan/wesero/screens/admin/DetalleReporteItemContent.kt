/*
 * Renders one report-detail row of a lazy list by drawing the item at the index with
 * TarjetaOrdenAdmin, which shares one ReportesViewModel across rows.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.viewmodels.ReportesViewModel

private class DetalleReporteItemContent(
                                private val items: List<Any>,
                                private val viewModel: ReportesViewModel
                            ) {
                                @Composable
                                operator fun invoke(scope: LazyItemScope, index: Int) {
                                    // Every item must be an Orden, because any other type throws
                                    // ClassCastException.
                                    TarjetaOrdenAdmin(items[index] as Orden, viewModel)
                                }
                            }
