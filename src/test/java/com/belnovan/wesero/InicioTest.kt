/*
 * Robolectric UI test: it launches `MainActivity`, checks that the loading screen is displayed,
 * moves the Compose clock past it and expects the menu with the ADMINISTRADOR and MESERO roles.
 */
package com.belnovan.wesero

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun laCargaDaPasoAlMenuConSusRoles() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Pantalla de carga").assertIsDisplayed()
        // Advances the test clock by 3500 ms of virtual time, so the test itself does not sleep.
        compose.mainClock.advanceTimeBy(3500)
        compose.waitForIdle()
        compose.onNodeWithText("ADMINISTRADOR").assertIsDisplayed()
        compose.onNodeWithText("MESERO").assertIsDisplayed()
    }
}
