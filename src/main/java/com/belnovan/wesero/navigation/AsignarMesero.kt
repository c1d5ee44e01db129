package com.belnovan.wesero.navigation

import com.belnovan.wesero.viewmodels.OrdenViewModel

/** Fija en el view model de ordenes el mesero actual (id y nombre). */
internal suspend fun asignarMesero(ordenVm: OrdenViewModel, meseroId: String, nombre: String) {
    // Passes id and name unchanged; empty strings are not rejected here.
    ordenVm.setMeseroActual(meseroId, nombre)
}
