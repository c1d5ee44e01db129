/*
 * Records a notification for one staff member about a table, unread when created.
 */
package com.belnovan.wesero.data.entidades

data class NotificacionMesero(
    val id: String = "",
    val meseroId: String = "",
    val mesa: String = "",
    val leida: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
