/*
 * Exposes the repository's digital menus and Platillo list as StateFlows scoped to the ViewModel,
 * and runs saves and deletes in viewModelScope. Only saves report an outcome, through a result
 * flow that the UI reads and then clears with resetearResultado.
 */
package com.belnovan.wesero.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnovan.wesero.RestauranteApp
import com.belnovan.wesero.data.RestauranteRepository
import com.belnovan.wesero.data.entidades.MenuDigital
import com.belnovan.wesero.data.entidades.Platillo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MenuDigitalViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be RestauranteApp; any other class throws
     * ClassCastException when the ViewModel is built.
     */
    private val repositorio: RestauranteRepository =
        (app as RestauranteApp).repositorio

    /**
     * Collection of the repository continues for 5 seconds after the last subscriber leaves, and
     * emptyList is shown until the first emission.
     */
    val menus: StateFlow<List<MenuDigital>> = repositorio.menusDigitales
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val platillos: StateFlow<List<Platillo>> = repositorio.todosPlatillos
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _resultado = MutableStateFlow<ResultadoMenuDigital>(ResultadoMenuDigital.Inactivo)
    val resultado: StateFlow<ResultadoMenuDigital> = _resultado.asStateFlow()

    val restauranteId: String get() = getApplication<RestauranteApp>().preferences.restauranteId ?: ""

    fun guardarMenu(menu: MenuDigital) {
        viewModelScope.launch {
            try {
                // The repository's returned id goes into Guardado; any exception becomes Error
                // with its message, or a default text when the message is null.
                val id = repositorio.guardarMenuDigital(menu)
                _resultado.value = ResultadoMenuDigital.Guardado(id)
            } catch (e: Exception) {
                _resultado.value = ResultadoMenuDigital.Error(e.message ?: "Error al guardar")
            }
        }
    }

    fun eliminarMenu(id: String) {
        viewModelScope.launch {
            try {
                repositorio.eliminarMenuDigital(id)
            } catch (_: Exception) {}
        }
    }

    /**
     * The last Guardado or Error stays in the flow until this is called.
     */
    fun resetearResultado() { _resultado.value = ResultadoMenuDigital.Inactivo }

    /** URL del menú digital */
    fun urlMenuDigital(menuId: String, layoutId: Int): String =
        "https://menus.example/menu/$restauranteId?layout=$layoutId&menu=$menuId"
}
