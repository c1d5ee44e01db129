/*
 * Starts the Compose UI: turns on edge-to-edge drawing, then shows the app's navigation inside its
 * theme.
 */
package com.belnovan.wesero

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.belnovan.wesero.navigation.AppNavigation
import com.belnovan.wesero.ui.theme.WeseroTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Wrapping navigation in the theme lets every screen it shows read the theme's values.
            WeseroTheme {
                AppNavigation()
            }
        }
    }
}
