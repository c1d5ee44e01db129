/*
 * Releases camera resources when a Compose disposable effect ends, by unbinding every use case
 * from the camera provider and then shutting down the executor.
 */
package com.belnovan.wesero.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService

class CameraProviderDisposer(
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the provider future finishes; runCatching swallows any failure so the
        // executor is still shut down.
        runCatching { cameraProviderFuture.get().unbindAll() }
        // Already submitted tasks may finish, but new submissions are rejected.
        executor.shutdown()
    }
}
