package com.belnovan.wesero

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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

    /** Draws the topmost window (the dialog) and decodes the QR code in it, once the dialog is drawn. */
    fun leerQrDeLaVentana(compose: ComposeTestRule): String {
        repeat(25) {
            try {
                return leerQrDeLaVentanaUnaVez()
            } catch (_: NotFoundException) {
                Thread.sleep(200)
                compose.waitForIdle()
            }
        }
        return leerQrDeLaVentanaUnaVez()
    }

    private fun leerQrDeLaVentanaUnaVez(): String {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instancia = global.getMethod("getInstance").invoke(null)
        val campo = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val vista = (campo.get(instancia) as List<View>).last { it.width > 0 && it.height > 0 }
        val bitmap = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(bitmap))
        val pixeles = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixeles, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val fuente = RGBLuminanceSource(bitmap.width, bitmap.height, pixeles)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(fuente))).text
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

    /**
     * FileProvider keeps the paths of the first Application that shared a file in a static cache; a new
     * Application in the same JVM (the next test, a launcher restart) has a new data directory, so the
     * cache begins empty, as in a new process.
     */
    fun nuevaCacheDeFileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The lifecycle library keeps the first Application in a static factory; a new one needs a new factory. */
    fun nuevaFabricaDeViewModels() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
