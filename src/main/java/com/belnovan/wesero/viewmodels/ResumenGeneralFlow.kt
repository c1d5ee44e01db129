package com.belnovan.wesero.viewmodels

import com.belnovan.wesero.data.entidades.Orden

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResumenGeneralFlow(
    private val origen: Flow<List<Orden>>
) : Flow<ResumenGeneral> {
    /**
     * Each collect collects origen again, so every collector gets its own summaries.
     */
    override suspend fun collect(collector: FlowCollector<ResumenGeneral>) {
        origen.collect(ResumenGeneralCollector(collector))
    }
}
