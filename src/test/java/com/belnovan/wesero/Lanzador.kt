package com.belnovan.wesero

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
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
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The README's start command: plays Android's part (the host) for the app under Robolectric. It starts
 * MainActivity with RestauranteApp and runs commands from -Dscript (separated by ";" or new lines) or
 * from standard input:
 *   print | click TEXT | type LABEL=VALUE | tap X Y | back | wait MS | png FILE | pick FILE |
 *   camera FILE | google-account EMAIL NAME | quit
 * A restart that the app asks for (new task + killProcess) starts a new Application and activity with the
 * stored preferences kept. Intents handed to Android (share sheets, pickers) are printed. It grants no
 * licence: the subscription is the licence server's.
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
        // A restart keeps the JVM: each start begins with FileProvider's path cache empty, as a new process does.
        PruebaApp.nuevaCacheDeFileProvider()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // This device has no framework credential service (Robolectric's never answers): Credential
        // Manager goes to the provider that the app's manifest declares.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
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
                    "tap" -> resto.split(' ').mapNotNull { it.toFloatOrNull() }.let { tocar(it[0], it[1]) }
                    "back" -> compose.runOnUiThread { activityActual()?.onBackPressedDispatcher?.onBackPressed() }
                    "wait" -> esperar(resto.toLongOrNull() ?: 1000L)
                    "png" -> foto(File(resto.ifBlank { "pantalla.png" }))
                    "pick" -> elegir(File(resto))
                    "camera" -> if (resto.isBlank()) System.clearProperty("wesero.camara.imagen")
                        else System.setProperty("wesero.camara.imagen", File(resto).absolutePath)
                    "google-account" -> System.setProperty("wesero.google.cuenta", resto)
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
            // Real time passes too, so that work on other threads (exports, camera frames) goes on.
            Thread.sleep(paso)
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
        val candidatos = listOf(exacto and hasClickAction() to false, parte and hasClickAction() to false, exacto to true, parte to true)
        val nodo = primero(candidatos) ?: run {
            // Items further down a lazy list are not composed until the list scrolls to them.
            val listas = compose.onAllNodes(hasScrollToIndexAction())
            listas.fetchSemanticsNodes().indices.forEach { runCatching { listas[it].performScrollToNode(parte) } }
            primero(candidatos)
        } ?: error("nothing on screen shows \"$texto\"")
        // As a user scrolls to a button below the fold before tapping it.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    /** Without a label, the field that has the focus. */
    private fun escribir(etiqueta: String, valor: String) {
        val campo = if (etiqueta.isEmpty()) hasSetTextAction() and isFocused()
            else hasSetTextAction() and hasText(etiqueta, substring = true, ignoreCase = true)
        val nodo = primero(listOf(campo to false)) ?: error("no field \"$etiqueta\" on screen")
        nodo.performTextClearance()
        nodo.performTextInput(valor)
    }

    /** The first node that one of the matchers (with its unmerged-tree flag) finds, in the topmost window first. */
    private fun primero(candidatos: List<Pair<SemanticsMatcher, Boolean>>): SemanticsNodeInteraction? {
        val raiz = ventanas().asReversed().firstNotNullOfOrNull { raizCompose(it) }
        val arriba = SemanticsMatcher("in the topmost window") { generateSequence(it) { n -> n.parent }.last().id == raiz }
        return (candidatos.map { (m, u) -> (m and arriba) to u } + candidatos).firstNotNullOfOrNull { (m, u) ->
            compose.onAllNodes(m, u).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
        }
    }

    private fun raizCompose(vista: View): Int? = when (vista) {
        is ViewRootForTest -> vista.semanticsOwner.unmergedRootSemanticsNode.id
        is ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { raizCompose(vista.getChildAt(it)) }
        else -> null
    }

    /** A tap at (x, y) in the picture that `png` saves, given to the topmost window drawn there. */
    private fun tocar(x: Float, y: Float) {
        val vistas = ventanas()
        val (vista, origen) = vistas.asReversed().map { it to esquina(it, vistas.first()) }.first { (v, e) ->
            x >= e.first && y >= e.second && x < e.first + v.width && y < e.second + v.height
        }
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50).forEach { (accion, cuando) ->
            val evento = MotionEvent.obtain(t, cuando, accion, x - origen.first, y - origen.second, 0)
            compose.runOnUiThread { vista.dispatchTouchEvent(evento) }
            evento.recycle()
        }
    }

    /** The windows on screen, the bottom one first. */
    private fun ventanas(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instancia = global.getMethod("getInstance").invoke(null)
        val campo = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (campo.get(instancia) as List<View>).filter { it.width > 0 && it.height > 0 }
    }

    /** Where `png` draws a window: the screen at (0, 0), any other window centred on it. */
    private fun esquina(vista: View, base: View): Pair<Float, Float> =
        if (vista === base) 0f to 0f else (base.width - vista.width) / 2f to (base.height - vista.height) / 2f

    private fun foto(archivo: File) {
        val vistas = ventanas()
        val base = vistas.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vistas.forEach { vista ->
            canvas.save()
            if (vista !== base) {
                canvas.drawColor(Color.argb(140, 0, 0, 0))
                esquina(vista, base).let { (x, y) -> canvas.translate(x, y) }
            }
            vista.draw(canvas)
            canvas.restore()
        }
        archivo.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(archivo).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${archivo.absolutePath}")
    }

    /** The image picker that the app opened last, answered with [archivo] as the gallery would. */
    private fun elegir(archivo: File) {
        val pedido = selector ?: return println("no picker is open")
        val actividad = activityActual() ?: return println("no activity on screen")
        selector = null
        shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo.absoluteFile)))
    }

    private var selector: Intent? = null

    private fun intentos() {
        val sombra = shadowOf(app)
        while (true) {
            val intent = sombra.nextStartedActivity ?: break
            if (intent.action == MediaStore.ACTION_PICK_IMAGES) selector = intent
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
