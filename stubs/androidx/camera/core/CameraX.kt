// Stand-in for the CameraX core API (androidx.camera.core): the use cases the scanner binds
// (Preview, ImageAnalysis with its Analyzer) and the frames it receives (ImageProxy). The frames
// come from ProcessCameraProvider's stand-in camera (stubs/, see README).
package androidx.camera.core

import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

abstract class UseCase internal constructor()

interface Camera

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {

    class Builder {
        fun build(): Preview = Preview()
    }

    interface SurfaceProvider

    /** The stand-in camera draws nothing: the provider is never asked for a surface. */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}
}

class ImageAnalysis private constructor() : UseCase() {

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    internal var ejecutor: Executor? = null

    @Volatile
    internal var analizador: Analyzer? = null

    /** Like STRATEGY_KEEP_ONLY_LATEST: no new frame goes out until the analyser closes the last one. */
    internal val libre = AtomicBoolean(true)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        ejecutor = executor
        analizador = analyzer
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}
