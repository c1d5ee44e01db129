package com.belnovan.wesero

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Date
import java.util.UUID

/**
 * Test support: links the app to a fresh restaurant (the in-memory Firestore stand-in keeps its data
 * between tests) and writes its subscription document as the licence server would.
 */
object PruebaApp {
    val app: RestauranteApp get() = ApplicationProvider.getApplicationContext()

    /** Links a new restaurant in the preferences; with a plan, writes a valid subscription for it. */
    fun vincular(plan: String? = "RESTAURANTERO", nombre: String = "La Prueba"): String {
        val id = "rest-" + UUID.randomUUID()
        app.getSharedPreferences("wesero_prefs", 0).edit()
            .putString("restaurante_id", id)
            .putString("nombre_restaurante", nombre)
            .commit()
        if (plan != null) suscribir(id, plan)
        return id
    }

    fun suscribir(restauranteId: String, plan: String, dias: Long = 30) {
        Firebase.firestore.collection("suscripciones_restaurante").document(restauranteId).set(
            mapOf(
                "plan" to plan,
                "fechaVencimiento" to Timestamp(Date(System.currentTimeMillis() + dias * 24 * 3600 * 1000)),
                "activa" to true
            )
        )
    }

    /** Starts MainActivity and waits past the splash ("carga") to the main menu. */
    fun iniciar(compose: ComposeTestRule): ActivityScenario<MainActivity> {
        nuevaFabricaDeViewModels()
        aplicarEscrituras()
        val escenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(3500)
        compose.waitForIdle()
        return escenario
    }

    /**
     * Robolectric empties the main looper between tests; a message that Compose's AndroidUiDispatcher
     * had posted then never runs, and from then on its GlobalSnapshotManager no longer applies state
     * written outside a composition (setContent, a camera callback). This applies such writes instead.
     */
    fun aplicarEscrituras() {
        if (escriturasAplicadas) return
        escriturasAplicadas = true
        Snapshot.registerGlobalWriteObserver {
            Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() }
        }
    }

    private var escriturasAplicadas = false

    /** The lifecycle library keeps the first Application in a static factory; a new one needs a new factory. */
    fun nuevaFabricaDeViewModels() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
