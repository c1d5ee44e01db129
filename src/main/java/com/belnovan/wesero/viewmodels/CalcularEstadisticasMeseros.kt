package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.Orden
import com.belnovan.wesero.data.entidades.RolPersonal

/** Calcula estadísticas por mesero a partir de una lista ya cargada de órdenes. */
internal suspend fun calcularEstadisticasMeseros(
    meseros: List<Mesero>,
    ordenes: List<Orden>
): List<EstadisticasMesero> {
    // Solo el personal con rol de mesero
    val meserosSoloMeserosFiltrados = ArrayList<Mesero>()
    // Staff with any other role are dropped here, so orders they served never count toward any
    // total.
    for (mesero in meseros) {
        if (mesero.rol == RolPersonal.MESERO) {
            meserosSoloMeserosFiltrados.add(mesero)
        }
    }

    val todasLasEstadisticas = ArrayList<EstadisticasMesero>()
    for (mesero in meserosSoloMeserosFiltrados) {
        // Órdenes atendidas por este mesero
        val ordenesDelMesero = ArrayList<Orden>()
        // Every order is scanned once per waiter. Orders whose meseroId matches no waiter are left
        // out.
        for (orden in ordenes) {
            if (orden.meseroId == mesero.id) {
                ordenesDelMesero.add(orden)
            }
        }

        // Counts every matched order as given; no closing state is checked here.
        val ordenesCerradas = ordenesDelMesero.size

        var totalVentas = 0.0
        for (orden in ordenesDelMesero) {
            totalVentas += orden.total
        }

        // Agrupa por método de pago; sin método cuenta como "EFECTIVO"
        val ordenesAgrupadasPorMetodo = mutableMapOf<String, MutableList<Orden>>()
        for (orden in ordenesDelMesero) {
            val metodo = orden.metodoPago ?: "EFECTIVO"
            var lista = ordenesAgrupadasPorMetodo[metodo]
            if (lista == null) {
                lista = mutableListOf()
                ordenesAgrupadasPorMetodo[metodo] = lista
            }
            lista.add(orden)
        }

        // Total vendido por cada método de pago
        val totalPorMetodo = mutableMapOf<String, Double>()
        // These sums add up to totalVentas. For example, 10.0 with "TARJETA" plus 5.5 with no
        // method gives {"TARJETA": 10.0, "EFECTIVO": 5.5} and a totalVentas of 15.5.
        for ((metodo, lista) in ordenesAgrupadasPorMetodo) {
            var suma = 0.0
            for (orden in lista) {
                suma += orden.total
            }
            totalPorMetodo[metodo] = suma
        }

        val estadistica = EstadisticasMesero(
            mesero                  = mesero,
            ordenesCerradas         = ordenesCerradas,
            totalVentas             = totalVentas,
            porMetodo               = totalPorMetodo
        )
        todasLasEstadisticas.add(estadistica)
    }

    // Solo meseros con al menos una orden
    val resultadoFiltrado = ArrayList<EstadisticasMesero>()
    for (stat in todasLasEstadisticas) {
        // Waiters with no orders are computed first and then dropped, so the result never contains
        // one with zero orders.
        if (stat.ordenesCerradas > 0) {
            resultadoFiltrado.add(stat)
        }
    }
    // sortedWith is stable, so waiters with equal sales keep the order they had in meseros.
    // Mayor total de ventas primero
    return resultadoFiltrado.sortedWith(ComparadorMeserosPorVentasDescendente())
}
