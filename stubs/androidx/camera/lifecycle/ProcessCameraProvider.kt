// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), the camera device:
// while an ImageAnalysis is bound and its lifecycle is started, it feeds the analyser a frame
// every 200 ms made from the picture file (PNG / JPEG) named by the system property
// `wesero.camara.imagen` (Y plane = the picture's luminance, U / V neutral). No property, no
// frames (stubs/, see README).
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {

    private val enlazados = HashMap<ImageAnalysis, ScheduledFuture<*>>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_DESTROY) desenlazar(useCases.filterIsInstance<ImageAnalysis>())
        })
        synchronized(enlazados) {
            for (analisis in useCases.filterIsInstance<ImageAnalysis>()) {
                if (analisis in enlazados) continue
                analisis.libre.set(true)
                enlazados[analisis] = reloj.scheduleWithFixedDelay(
                    { fotograma(analisis, lifecycleOwner) }, PERIODO_MS, PERIODO_MS, TimeUnit.MILLISECONDS
                )
            }
        }
        return object : Camera {}
    }

    fun unbindAll() {
        desenlazar(synchronized(enlazados) { enlazados.keys.toList() })
    }

    private fun desenlazar(analisis: List<ImageAnalysis>) = synchronized(enlazados) {
        analisis.forEach { enlazados.remove(it)?.cancel(false) }
    }

    private fun fotograma(analisis: ImageAnalysis, dueno: LifecycleOwner) {
        val ruta = System.getProperty(PROPIEDAD) ?: return
        val analizador = analisis.analizador ?: return
        val ejecutor = analisis.ejecutor ?: return
        if (!dueno.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (!analisis.libre.compareAndSet(true, false)) return
        try {
            val imagen = luminancia(File(ruta))
            ejecutor.execute { analizador.analyze(Fotograma(imagen, analisis)) }
        } catch (e: Exception) {
            // Unreadable picture or executor shut down: this tick gives no frame.
            analisis.libre.set(true)
        }
    }

    private class Luminancia(val ancho: Int, val alto: Int, val y: ByteArray)

    private var cache: Pair<String, Luminancia>? = null

    /** The picture's luminance (transparent pixels count as white), cached while the file is unchanged. */
    private fun luminancia(archivo: File): Luminancia {
        val clave = "${archivo.absolutePath}@${archivo.lastModified()}"
        cache?.takeIf { it.first == clave }?.let { return it.second }
        val img = ImageIO.read(archivo) ?: throw IllegalArgumentException("Not a picture: $archivo")
        val argb = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val y = ByteArray(argb.size) { i ->
            val p = argb[i]
            val a = p ushr 24
            val gris = (299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000
            ((gris * a + 255 * (255 - a)) / 255).toByte()
        }
        return Luminancia(img.width, img.height, y).also { cache = clave to it }
    }

    /** A YUV_420_888 frame: plane 0 is the luminance, planes 1 and 2 are neutral chroma. */
    private class Fotograma(imagen: Luminancia, private val analisis: ImageAnalysis) : ImageProxy {
        override val width = imagen.ancho
        override val height = imagen.alto
        private val croma = ByteArray((width + 1) / 2 * ((height + 1) / 2)) { 128.toByte() }
        override val planes: Array<ImageProxy.PlaneProxy> =
            arrayOf(Plano(imagen.y, width), Plano(croma, (width + 1) / 2), Plano(croma, (width + 1) / 2))

        override fun close() = analisis.libre.set(true)
    }

    private class Plano(datos: ByteArray, override val rowStride: Int) : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.allocateDirect(datos.size).put(datos).apply { rewind() }
    }

    companion object {
        /** System property: path of the picture the stand-in camera films. */
        private const val PROPIEDAD = "wesero.camara.imagen"
        private const val PERIODO_MS = 200L

        private val instancia = ProcessCameraProvider()

        private val reloj = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "camara-sustituta").apply { isDaemon = true }
        }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instancia); "ProcessCameraProvider" }
    }
}
