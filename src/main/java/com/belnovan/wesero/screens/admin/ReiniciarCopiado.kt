/*
 * Resets a true copied flag to false after two seconds, and leaves a false flag untouched.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun reiniciarCopiado(
    copiado: MutableState<Boolean>
) {
    if (copiado.value) {
        delay(2000)
        copiado.value = false
    }
}
