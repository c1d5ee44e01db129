/*
 * Turns each emitted list of orders into a ResumenGeneral holding total sales, ticket count and
 * sales per payment method, then forwards it to the wrapped collector.
 */
package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Orden

import kotlinx.coroutines.flow.FlowCollector

class ResumenGeneralCollector(
    private val collector: FlowCollector<ResumenGeneral>
) : FlowCollector<List<Orden>> {
    override suspend fun emit(ordenes: List<Orden>) {
        var totalVentas = 0.0
        for (orden in ordenes) {
            totalVentas += orden.total
        }
        // Every order counts as one ticket, so an empty list gives 0 tickets and 0.0 sales.
        val totalTickets = ordenes.size

        // Agrupa por método de pago; sin método cuenta como "EFECTIVO"
        val ordenesPorMetodo = mutableMapOf<String, MutableList<Orden>>()
        for (orden in ordenes) {
            val metodo = orden.metodoPago ?: "EFECTIVO"
            var lista = ordenesPorMetodo[metodo]
            if (lista == null) {
                lista = mutableListOf()
                ordenesPorMetodo[metodo] = lista
            }
            lista.add(orden)
        }

        val totalPorMetodo = mutableMapOf<String, Double>()
        // Example: orders of 50.0 and 30.0 with no method plus 20.0 with method X give EFECTIVO
        // 80.0 and X 20.0.
        for ((metodo, ordenesDelMetodo) in ordenesPorMetodo) {
            var suma = 0.0
            for (orden in ordenesDelMetodo) {
                suma += orden.total
            }
            totalPorMetodo[metodo] = suma
        }

        collector.emit(ResumenGeneral(totalVentas, totalTickets, totalPorMetodo))
    }
}
