package com.belnovan.wesero

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Process
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The README's start command: plays Android's part (the host) for the app under Robolectric. It starts
 * MainActivity with RestauranteApp and runs commands from -Dscript (separated by ";" or new lines) or
 * from standard input:
 *   print | click TEXT | type LABEL=VALUE | back | wait MS | png FILE | server-licence PLAN | quit
 * A restart that the app asks for (new task + killProcess) starts a new Application and activity with the
 * stored preferences kept. Intents handed to Android (share sheets, pickers) are printed.
 * `server-licence PLAN` writes the subscription document as the licence server would (tries only).
 */
object Lanzador {
    const val COMANDOS = "wesero.lanzador.comandos"
    const val PREFERENCIAS = "wesero.lanzador.prefs"
    const val REINICIO = "wesero.lanzador.reinicio"

    @JvmStatic
    fun main(args: Array<String>) {
        val cola = LinkedBlockingDeque<String>()
        val guion = System.getProperty("script").orEmpty()
        if (guion.isNotBlank()) {
            guion.split(';', '\n').forEach { cola.add(it) }
            cola.add("quit")
        } else {
            Thread {
                System.`in`.bufferedReader().forEachLine { cola.add(it) }
                cola.add("quit")
            }.apply { isDaemon = true }.start()
        }
        System.getProperties()[COMANDOS] = cola
        do {
            System.clearProperty(REINICIO)
            val resultado = JUnitCore.runClasses(SesionLanzador::class.java)
            resultado.failures.forEach { println(it.trace) }
        } while (System.getProperty(REINICIO) == "1")
        exitProcess(0)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone 320dp wide: under Robolectric a dialog holding a text field never settles on a wider screen.
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class SesionLanzador {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: RestauranteApp = ApplicationProvider.getApplicationContext()

    @Suppress("UNCHECKED_CAST")
    @Test
    fun sesion() {
        (System.getProperties()[Lanzador.PREFERENCIAS] as? Map<String, String>)?.let { guardadas ->
            val editor = app.getSharedPreferences("wesero_prefs", 0).edit()
            guardadas.forEach { (k, v) -> editor.putString(k, v) }
            editor.commit()
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        PruebaApp.nuevaFabricaDeViewModels()
        PruebaApp.aplicarEscrituras()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        val cola = System.getProperties()[Lanzador.COMANDOS] as BlockingDeque<String>
        while (true) {
            val linea = cola.take().trim()
            if (linea.isEmpty() || linea.startsWith("#")) continue
            println("> $linea")
            val comando = linea.substringBefore(' ')
            val resto = linea.substringAfter(' ', "").trim()
            try {
                when (comando) {
                    "print" -> imprimir()
                    "click" -> clic(resto)
                    "type" -> escribir(resto.substringBefore('='), resto.substringAfter('=', ""))
                    "back" -> compose.runOnUiThread { activityActual()?.onBackPressedDispatcher?.onBackPressed() }
                    "wait" -> esperar(resto.toLongOrNull() ?: 1000L)
                    "png" -> foto(File(resto.ifBlank { "pantalla.png" }))
                    "server-licence" -> licencia(resto.ifBlank { "RESTAURANTERO" })
                    "quit" -> return
                    else -> println("unknown command: $comando")
                }
                compose.waitForIdle()
            } catch (e: Throwable) {
                println("error: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            intentos()
            if (ShadowProcess.wasKilled(Process.myPid())) {
                println("(the app restarted its process: new Application and activity)")
                System.getProperties()[Lanzador.PREFERENCIAS] = HashMap(
                    app.getSharedPreferences("wesero_prefs", 0).all.mapValues { it.value.toString() }
                )
                System.setProperty(Lanzador.REINICIO, "1")
                return
            }
        }
    }

    private fun esperar(ms: Long) {
        var restante = ms
        while (restante > 0) {
            val paso = minOf(restante, 100L)
            compose.mainClock.advanceTimeBy(paso)
            ShadowLooper.idleMainLooper(paso, TimeUnit.MILLISECONDS)
            restante -= paso
        }
    }

    private fun imprimir() {
        val raices = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false)
        raices.forEachIndexed { i, raiz ->
            println(if (i == 0) "--- screen ---" else "--- window ${i + 1} ---")
            recorrer(raiz)
        }
    }

    private fun recorrer(nodo: SemanticsNode) {
        val c = nodo.config
        c.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] ${c.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""}: $it") }
            ?: c.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[icon] $it") }
        nodo.children.forEach { recorrer(it) }
    }

    private fun clic(texto: String) {
        // An exact text or description wins over one that only contains it.
        val exacto = hasText(texto, ignoreCase = true) or hasContentDescription(texto, ignoreCase = true)
        val parte = hasText(texto, substring = true, ignoreCase = true) or
            hasContentDescription(texto, substring = true, ignoreCase = true)
        val nodos = listOf(exacto and hasClickAction(), parte and hasClickAction())
            .map { compose.onAllNodes(it) }
            .plus(listOf(exacto, parte).map { compose.onAllNodes(it, true) })
            .first { it.fetchSemanticsNodes().isNotEmpty() }
        // As a user scrolls to a button below the fold before tapping it.
        runCatching { nodos[0].performScrollTo() }
        nodos[0].performClick()
    }

    private fun escribir(etiqueta: String, valor: String) {
        val campo = compose.onAllNodes(hasSetTextAction() and hasText(etiqueta, substring = true, ignoreCase = true))[0]
        campo.performTextClearance()
        campo.performTextInput(valor)
    }

    private fun foto(archivo: File) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instancia = global.getMethod("getInstance").invoke(null)
        val campo = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val vistas = (campo.get(instancia) as List<View>).filter { it.width > 0 && it.height > 0 }
        val base = vistas.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vistas.forEach { vista ->
            canvas.save()
            if (vista !== base) {
                canvas.drawColor(Color.argb(140, 0, 0, 0))
                canvas.translate((base.width - vista.width) / 2f, (base.height - vista.height) / 2f)
            }
            vista.draw(canvas)
            canvas.restore()
        }
        archivo.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(archivo).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${archivo.absolutePath}")
    }

    private fun licencia(plan: String) {
        val id = app.getSharedPreferences("wesero_prefs", 0).getString("restaurante_id", null)
            ?: return println("no linked restaurant")
        Firebase.firestore.collection("suscripciones_restaurante").document(id).set(
            mapOf(
                "plan" to plan,
                "fechaVencimiento" to Timestamp(Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)),
                "activa" to true
            )
        )
        println("subscription $plan written for $id")
    }

    private fun intentos() {
        val sombra = shadowOf(app)
        while (true) {
            val intent = sombra.nextStartedActivity ?: break
            println("intent: ${describir(intent)}")
        }
    }

    private fun describir(intent: Intent): String {
        val partes = mutableListOf<String>()
        intent.action?.let { partes += it }
        intent.component?.let { partes += it.shortClassName }
        intent.type?.let { partes += "type=$it" }
        intent.data?.let { partes += "data=$it" }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) partes += "CLEAR_TASK"
        intent.extras?.keySet()?.forEach { clave ->
            @Suppress("DEPRECATION")
            val valor = intent.extras?.get(clave)
            partes += if (valor is Intent) "$clave={${describir(valor)}}" else "$clave=$valor"
        }
        return partes.joinToString(" ")
    }

    private fun activityActual(): ComponentActivity? = ActivityLifecycleMonitorRegistry.getInstance()
        .getActivitiesInStage(Stage.RESUMED).firstOrNull() as? ComponentActivity
}
