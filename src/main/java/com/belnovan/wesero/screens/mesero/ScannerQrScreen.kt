/*
 * Shows a full-screen QR scanner once camera permission is held, and otherwise a prompt to grant
 * it. ScannerQrScreen owns the permission state and picks between the two views. VistaCamaraQr
 * binds a CameraX preview and an image analyzer to the current lifecycle, and decodificarQr turns
 * the luminance plane of each analyzed frame into QR text with zxing. Frames are decoded on one
 * background thread, and each new code is posted to the main thread before onCodigo runs.
 */
package com.belnovan.wesero.screens.mesero

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnovan.wesero.screens.CameraProviderDisposer
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/**
 * Escáner QR a pantalla completa: pide el permiso de cámara y entrega el texto de cada código leído.
 */
@Composable
fun ScannerQrScreen(
    onCodigo: (String) -> Unit,
    onVolver: () -> Unit
) {
    val context = LocalContext.current
    // The permission is checked once, synchronously, so a user who already granted it goes
    // straight to the camera without a prompt.
    var permisoConcedido by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The launcher writes the system's answer into the state; a denial leaves it false and keeps
    // the retry prompt on screen.
    val lanzadorPermiso = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido -> permisoConcedido = concedido }

    // The Unit key makes the request run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!permisoConcedido) lanzadorPermiso.launch(Manifest.permission.CAMERA)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Once the state turns true, the camera view composes in place of the prompt.
        if (permisoConcedido) {
            VistaCamaraQr(Modifier.fillMaxSize(), onCodigo)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp)
                    .background(Color(0x99000000), RoundedCornerShape(12.dp))
            ) {
                scanInstructionText()
            }
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    "Se necesita permiso de cámara para escanear el código QR.",
                    color = Color.White,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
                // This sends the same permission request again through the launcher.
                Button(
                    onClick = { lanzadorPermiso.launch(Manifest.permission.CAMERA) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4FC3F7)),
                    content = grantPermissionText
                )
                TextButton(onClick = onVolver, content = volverTextButtonText)
            }
        }
        // Declared last in the Box, so the back button is drawn above both the preview and the
        // prompt.
        IconButton(
            onClick = onVolver,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            content = backIcon
        )
    }
}

/**
 * Vista previa de la cámara trasera con análisis de cuadros: decodifica códigos QR con zxing y
 * entrega cada código distinto una sola vez mientras la vista está en pantalla.
 */
@Composable
fun VistaCamaraQr(
    modifier: Modifier = Modifier,
    onCodigo: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer lambda is created once inside the effect; reading through this updated state
    // makes it call the latest onCodigo without rebinding the camera.
    val onCodigoActual by rememberUpdatedState(onCodigo)
    // One remembered PreviewView feeds both the surface provider and the AndroidView factory, so
    // the preview keeps drawing into the same view across recompositions.
    val previewView = remember { PreviewView(context) }
    // Se consulta en el hilo del analizador: un código ya entregado no vuelve al hilo principal.
    val entregados = remember { java.util.concurrent.ConcurrentHashMap.newKeySet<String>() }

    // Keyed on the lifecycle owner, so a new owner disposes this setup and binds the camera again.
    DisposableEffect(lifecycleOwner) {
        // A single-thread executor means frames are analyzed one at a time, in order.
        val executor = Executors.newSingleThreadExecutor()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        val hiloPrincipal = ContextCompat.getMainExecutor(context)
        // The provider arrives through a future; this listener runs on the main executor once the
        // future is ready.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so
            // decoding never queues up behind the camera.
            val analisis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analisis.setAnalyzer(executor) { imagen ->
                val codigo = decodificarQr(imagen)
                // The frame is closed right after decoding and before the callback is posted;
                // CameraX delivers no further frames until the current one is closed.
                imagen.close()
                // add returns false for a code already in the set, so a QR held in view for many
                // consecutive frames reaches onCodigo only once.
                if (codigo != null && entregados.add(codigo)) {
                    // Posting to the main executor makes onCodigo run on the main thread rather
                    // than the analyzer thread.
                    hiloPrincipal.execute { onCodigoActual(codigo) }
                }
            }
            // Any use cases bound earlier are cleared before the preview and the analyzer are
            // bound together.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analisis
            )
        }, hiloPrincipal)
        // As the last expression of the DisposableEffect block, this is the effect's disposal
        // result; it is built from the effect scope, the executor and the provider future.
        CameraProviderDisposer(this, executor, cameraProviderFuture)
    }

    // The factory returns the remembered view, so recomposition never creates a second one.
    AndroidView(factory = { previewView }, modifier = modifier)
}

/** Lee el plano Y (luminancia) del cuadro y devuelve el texto del QR, o null si no hay uno. */
private fun decodificarQr(imagen: ImageProxy): String? {
    // With CameraX's default YUV_420_888 analysis format, plane 0 is the Y (luminance) plane.
    val plano = imagen.planes[0]
    val buffer = plano.buffer
    // The copy reads all remaining bytes of the buffer and advances its position.
    val datos = ByteArray(buffer.remaining()).also { buffer.get(it) }
    // The row stride is passed as the data width because a row can be padded beyond the image
    // width. For example, with a width of 640 and a row stride of 704, each row spans 704 bytes
    // and only the first 640 are read. The final false means the image is not mirrored
    // horizontally.
    val fuente = PlanarYUVLuminanceSource(
        datos, plano.rowStride, imagen.height, 0, 0, imagen.width, imagen.height, false
    )
    return try {
        // HybridBinarizer turns the luminance into a black-and-white bitmap, and a new reader is
        // created for each frame.
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(fuente))).text
    } catch (_: ReaderException) {
        // Every ReaderException, whether no code was found or the code could not be decoded, ends
        // as null, so that frame yields no text.
        null
    }
}
