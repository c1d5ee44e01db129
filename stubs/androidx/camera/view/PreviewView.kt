// Stand-in for CameraX's PreviewView (androidx.camera.view): a plain black view, since the
// stand-in camera shows no live picture (stubs/, see README).
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.BLACK)
    }
}
