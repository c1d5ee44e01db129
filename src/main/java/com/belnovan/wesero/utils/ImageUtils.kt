package com.belnovan.wesero.utils

import android.content.Context
import android.net.Uri
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import kotlinx.coroutines.tasks.await
import java.util.UUID

object ImageUtils {

    suspend fun subirImagenAStorage(uri: Uri, context: Context): String {
        // Signs in anonymously only when no user exists; a sign-in failure is ignored here, so any
        // error surfaces from the upload itself.
        asegurarAuth()
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw Exception("No se puede leer el archivo seleccionado")
        val ref = Firebase.storage.reference
            .child("platillos/${UUID.randomUUID()}.jpg")
        inputStream.use { ref.putStream(it).await() }
        return ref.downloadUrl.await().toString()
    }

    suspend fun eliminarImagenDeStorage(url: String?) {
        // Null or blank values are skipped, and delete errors (a URL that is not a Storage one
        // included) are swallowed, so callers never see a failure.
        if (url.isNullOrBlank()) return
        try { Firebase.storage.getReferenceFromUrl(url).delete().await() }
        catch (_: Exception) {}
    }

    private suspend fun asegurarAuth() {
        if (Firebase.auth.currentUser == null) {
            try { Firebase.auth.signInAnonymously().await() }
            catch (_: Exception) {}
        }
    }
}
