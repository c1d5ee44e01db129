package com.belnovan.wesero.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caché local de logo y QR. */
class RestauranteImagenesCache(context: Context) {

    private val appCtx = context.applicationContext
    private val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val dir = File(appCtx.filesDir, CARPETA).apply { mkdirs() }

    /**
     * Each `Tipo` fixes both a file name and a preference key, so only one image per type exists
     * at a time. A new URL overwrites the old file.
     */
    enum class Tipo { LOGO, QR_PAGO }

    /** Ruta file:// si la URL ya está descargada; si no, la URL remota. */
    fun modeloPreferidoInmediato(remoteUrl: String?, tipo: Tipo): String? {
        val u = remoteUrl?.trim().orEmpty()
        if (u.isEmpty()) return null
        val guardada = urlOrigenGuardada(tipo)
        val file = archivo(tipo)
        if (u == guardada && file.exists() && file.length() > 0L) {
            return file.toURI().toString()
        }
        return u
    }

    /**
     * Asegura el archivo local acorde a la URL remota actual (descarga si hace falta).
     * Devuelve ruta file:// una vez guardado en disco; si falla, el archivo previo (si lo hay) o la URL remota.
     */
    suspend fun sincronizar(remoteUrl: String?, tipo: Tipo): String? {
        val u = remoteUrl?.trim().orEmpty()
        // A blank URL removes the cached file and its recorded URL, whereas
        // `modeloPreferidoInmediato` only returns null.
        if (u.isEmpty()) {
            limpiarTipo(tipo)
            return null
        }

        val file = archivo(tipo)
        val guardada = urlOrigenGuardada(tipo)
        if (u == guardada && file.exists() && file.length() > 0L) {
            return file.toURI().toString()
        }

        return try {
            descargarAArchivo(u, file)
            ponerUrlOrigen(tipo, u)
            file.toURI().toString()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // On a failed download, the previous file is returned only if a URL was recorded for
            // it. Otherwise the remote URL is returned.
            if (file.exists() && file.length() > 0L && guardada.isNotEmpty()) file.toURI().toString() else u
        }
    }

    fun limpiarTodo() {
        try {
            dir.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {
        }
        // Only the two URL keys are removed, not the whole preferences file.
        prefs.edit().remove(KEY_LOGO_URL).remove(KEY_QR_URL).commit()
    }

    fun limpiarTipo(tipo: Tipo) {
        archivo(tipo).delete()
        val editor = prefs.edit()
        when (tipo) {
            Tipo.LOGO -> editor.remove(KEY_LOGO_URL)
            Tipo.QR_PAGO -> editor.remove(KEY_QR_URL)
        }
        editor.commit()
    }

    private fun archivo(tipo: Tipo): File = File(dir, when (tipo) {
        Tipo.LOGO -> "logo_cache"
        Tipo.QR_PAGO -> "qr_pago_cache"
    })

    /**
     * When no URL is recorded this returns an empty string, and a trimmed non-empty URL never
     * equals it, so the first call always downloads.
     */
    private fun urlOrigenGuardada(tipo: Tipo): String = when (tipo) {
        Tipo.LOGO -> prefs.getString(KEY_LOGO_URL, "").orEmpty()
        Tipo.QR_PAGO -> prefs.getString(KEY_QR_URL, "").orEmpty()
    }

    private fun ponerUrlOrigen(tipo: Tipo, url: String) {
        val editor = prefs.edit()
        when (tipo) {
            Tipo.LOGO -> editor.putString(KEY_LOGO_URL, url)
            Tipo.QR_PAGO -> editor.putString(KEY_QR_URL, url)
        }
        editor.commit()
    }

    private suspend fun descargarAArchivo(urlStr: String, destino: File) {
        withContext(Dispatchers.IO) {
            // Writing to `.tmp` and then renaming means `destino` is replaced only after a
            // complete copy. If the rename fails, the temp file is copied over `destino` and then
            // deleted.
            val tmp = File(destino.parentFile, "${destino.name}.tmp")
            URL(urlStr).openStream().use { input ->
                FileOutputStream(tmp).use { out -> input.copyTo(out) }
            }
            if (!tmp.renameTo(destino)) {
                tmp.copyTo(destino, overwrite = true)
                tmp.delete()
            }
        }
    }

    companion object {
        private const val CARPETA = "wesero_restaurante_img"
        private const val PREFS = "wesero_img_cache_meta"
        private const val KEY_LOGO_URL = "logo_remote_url"
        private const val KEY_QR_URL = "qr_remote_url"
    }
}
