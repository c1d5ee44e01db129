/*
 * Sorts waiter notifications oldest first by ascending timestamp, so 100 comes before 200 in the
 * result.
 */
package com.belnovan.wesero.data

import com.belnovan.wesero.data.entidades.NotificacionMesero

class NotificacionesMeseroPorTimestamp : Comparator<NotificacionMesero> {
    override fun compare(primero: NotificacionMesero, segundo: NotificacionMesero): Int =
        compareValues(primero.timestamp, segundo.timestamp)
}
