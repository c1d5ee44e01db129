/*
 * Tracks staff attendance: it exposes the staff list and today's attendance records as StateFlows
 * that stay shared for 5 seconds after the last subscriber leaves. A scanned six-digit code is
 * resolved to a person and to the record types that may follow their last event today. registrar
 * then reads that day's events again, checks the chosen type against the same sequence rule,
 * stores a new record and reports the outcome through resultadoRegistro. tiposPermitidosSiguientes
 * is the single sequence rule used at both steps.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.RestauranteRepository
import com.belnovan.wesero.data.entidades.Mesero
import com.belnovan.wesero.data.entidades.RegistroAsistencia
import com.belnovan.wesero.data.entidades.TipoRegistroAsistencia
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class AsistenciaViewModel(app: Application) : AndroidViewModel(app) {

    private val repositorio = (app as RestauranteApp).repositorio
    /**
     * Formats dates as four-digit year, month and day joined by hyphens, in the device's default
     * time zone, so the day key follows the local calendar.
     */
    private val formatoDia = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    val meseros: StateFlow<List<Mesero>> = repositorio.todosMeseros
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The getter reads the clock on each access, so two reads on either side of midnight return
     * different days.
     */
    val diaLocalHoy: String get() = formatoDia.format(Date())

    /**
     * The day is read each time the control screen starts collecting, so after the date changes
     * the screen shows the new day's records.
     */
    val registrosDelDia: StateFlow<List<RegistroAsistencia>> =
        flow {
            // Cierra las jornadas que quedaron abiertas en días anteriores; los fallos se ignoran.
            try { repositorio.cerrarAsistenciasPendientesDiasAnteriores() } catch (_: Exception) { }
            // emitAll runs only after the cleanup attempt has finished. This block runs again
            // whenever collection restarts after the 5-second grace period.
            emitAll(repositorio.registrosAsistenciaDelDia(diaLocalHoy))
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Holds the outcome of the latest registrar call: Guardando while it runs, then Exitoso or
     * Error. It stays there until resetearResultadoRegistro sets it back to Inactivo.
     */
    private val _resultadoRegistro = MutableStateFlow<ResultadoRegistroAsistencia>(ResultadoRegistroAsistencia.Inactivo)
    val resultadoRegistro: StateFlow<ResultadoRegistroAsistencia> = _resultadoRegistro.asStateFlow()

    fun resetearResultadoRegistro() { _resultadoRegistro.value = ResultadoRegistroAsistencia.Inactivo }

    suspend fun resolverCodigoTrasEscanear(codigo: String): EscaneoAsistenciaResultado {
        // A code such as "12345" or "12345a" is rejected here without querying the repository.
        if (codigo.length != 6 || !codigo.all { it.isDigit() }) return EscaneoAsistenciaResultado.CodigoInvalido
        try {
            // Each repository call has its own 12-second limit. An unknown code, an inactive
            // person, a timeout or any other exception all produce CodigoInvalido.
            val persona = withTimeout(12_000) { repositorio.buscarMeseroPorCodigo(codigo) }
                ?: return EscaneoAsistenciaResultado.CodigoInvalido
            if (!persona.activo) return EscaneoAsistenciaResultado.CodigoInvalido
            val eventosDia = withTimeout(12_000) {
                repositorio.registrosAsistenciaDePersonalEnDiaSync(persona.id, diaLocalHoy)
            }
            // The list is empty only after SALIDA_JORNADA, so that case is reported as a completed
            // workday.
            val opciones = tiposPermitidosSiguientes(eventosDia)
            return if (opciones.isEmpty()) {
                EscaneoAsistenciaResultado.JornadaCompleta(persona)
            } else {
                EscaneoAsistenciaResultado.ElegirTipo(persona, opciones)
            }
        } catch (_: Exception) {
            return EscaneoAsistenciaResultado.CodigoInvalido
        }
    }

    /**
     * Returns at once and does its work in viewModelScope; callers observe resultadoRegistro for
     * the outcome.
     */
    fun registrar(
        personal: Mesero,
        tipo: TipoRegistroAsistencia,
        registradoPorRol: String,
        registradoPorId: String,
        registradoPorNombre: String
    ) {
        viewModelScope.launch {
            _resultadoRegistro.value = ResultadoRegistroAsistencia.Guardando
            try {
                // The day's events are read again instead of reusing the options from the scan, so
                // a record added in between makes a now-invalid type fail.
                val eventosDia = withTimeout(15_000) {
                    repositorio.registrosAsistenciaDePersonalEnDiaSync(personal.id, diaLocalHoy)
                }
                val permitidas = tiposPermitidosSiguientes(eventosDia)
                if (tipo !in permitidas) {
                    _resultadoRegistro.value = ResultadoRegistroAsistencia.Error(
                        "En este momento no corresponde ese registro. Verifica la secuencia del día."
                    )
                    return@launch
                }
                // The timestamp comes from the device clock. diaLocalHoy is read again here, so
                // near midnight it can differ from the day used in the check above.
                val registro = RegistroAsistencia(
                    personalId = personal.id,
                    personalNombre = personal.nombre,
                    tipo = tipo,
                    marcaEnMillis = System.currentTimeMillis(),
                    diaLocal = diaLocalHoy,
                    registradoPorRol = registradoPorRol,
                    registradoPorId = registradoPorId,
                    registradoPorNombre = registradoPorNombre
                )
                withTimeout(15_000) {
                    repositorio.agregarRegistroAsistencia(registro)
                }
                _resultadoRegistro.value = ResultadoRegistroAsistencia.Exitoso
            } catch (_: TimeoutCancellationException) {
                _resultadoRegistro.value = ResultadoRegistroAsistencia.Error("Sin respuesta del servidor.")
            } catch (e: Exception) {
                _resultadoRegistro.value = ResultadoRegistroAsistencia.Error(e.message ?: "No se pudo registrar")
            }
        }
    }

    companion object {
        /**
         * Creates a new formatter on each call and uses the 24-hour clock, so 2:05 pm becomes
         * "14:05".
         */
        fun formatoHora(millis: Long): String =
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

        /** Tipos de registro válidos tras el último evento del día. */
        fun tiposPermitidosSiguientes(eventosOrdenados: List<RegistroAsistencia>): List<TipoRegistroAsistencia> =
            when (eventosOrdenados.lastOrNull()?.tipo) {
                // Only the last event counts, so the list must be in chronological order. For
                // example, [ENTRADA_JORNADA, SALIDA_DESCANSO] allows only ENTRADA_DESCANSO.
                null -> listOf(TipoRegistroAsistencia.ENTRADA_JORNADA)
                TipoRegistroAsistencia.ENTRADA_JORNADA -> listOf(
                    TipoRegistroAsistencia.SALIDA_DESCANSO,
                    TipoRegistroAsistencia.SALIDA_JORNADA
                )
                TipoRegistroAsistencia.SALIDA_DESCANSO -> listOf(TipoRegistroAsistencia.ENTRADA_DESCANSO)
                TipoRegistroAsistencia.ENTRADA_DESCANSO -> listOf(
                    TipoRegistroAsistencia.SALIDA_DESCANSO,
                    TipoRegistroAsistencia.SALIDA_JORNADA
                )
                // Once SALIDA_JORNADA is recorded, nothing further is allowed that day.
                TipoRegistroAsistencia.SALIDA_JORNADA -> emptyList()
            }
    }
}
