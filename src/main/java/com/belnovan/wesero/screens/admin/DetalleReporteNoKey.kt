/*
 * Key function that returns null for every item it receives.
 */
package com.belnovan.wesero.screens.admin

private object DetalleReporteNoKey : (Any?) -> Any? {
                                override fun invoke(item: Any?) = null
                            }
