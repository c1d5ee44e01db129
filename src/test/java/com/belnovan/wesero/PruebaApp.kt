package com.belnovan.wesero

import android.Manifest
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
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.util.Date
import java.util.UUID
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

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

    /** Grants the camera and points the stand-in camera at a picture of a QR code holding [texto]. */
    fun camaraViendo(texto: String) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val matriz = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 300, 300)
        val imagen = BufferedImage(matriz.width, matriz.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matriz.width) for (y in 0 until matriz.height) {
            imagen.setRGB(x, y, if (matriz[x, y]) 0x000000 else 0xFFFFFF)
        }
        val archivo = File.createTempFile("qr-", ".png").apply { deleteOnExit() }
        ImageIO.write(imagen, "png", archivo)
        System.setProperty("wesero.camara.imagen", archivo.absolutePath)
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
