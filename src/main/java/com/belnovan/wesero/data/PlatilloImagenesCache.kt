package com.belnovan.wesero.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caché local de imágenes por platillo. */
class PlatilloImagenesCache(context: Context) {

    private val appCtx = context.applicationContext
    private val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val dir = File(appCtx.filesDir, CARPETA).apply { mkdirs() }

    /**
     * A non-blank id is the key, so a new URL for the same platillo overwrites that platillo's
     * file. A blank id keys by the URL's hash, giving `tmp_<hash>`, so different URLs get
     * different files.
     */
    fun claveCache(platilloId: String, imagenUrl: String): String {
        val id = platilloId.trim()
        if (id.isNotEmpty()) return id
        return "tmp_${imagenUrl.hashCode()}"
    }

    fun modeloPreferidoInmediato(platilloId: String, imagenUrl: String?): String? {
        val u = imagenUrl?.trim().orEmpty()
        if (u.isEmpty()) return null
        val key = claveCache(platilloId, u)
        val guardada = prefs.getString(prefKeyUrl(key), "").orEmpty()
        val file = archivo(key)
        if (u == guardada && file.exists() && file.length() > 0L) {
            return file.toURI().toString()
        }
        return u
    }

    /**
     * Asegura archivo local alineado con [imagenUrl]. Devuelve ruta file://; si falla la descarga,
     * el archivo previo (si lo hay) o la URL remota.
     */
    suspend fun sincronizar(platilloId: String, imagenUrl: String?): String? {
        val u = imagenUrl?.trim().orEmpty()
        if (u.isEmpty()) return null

        val key = claveCache(platilloId, u)
        val file = archivo(key)
        val guardada = prefs.getString(prefKeyUrl(key), "").orEmpty()
        if (u == guardada && file.exists() && file.length() > 0L) {
            return file.toURI().toString()
        }

        return try {
            descargarAArchivo(u, file)
            // The URL is recorded only after the download has succeeded, so a failed download
            // never marks a file as current.
            prefs.edit().putString(prefKeyUrl(key), u).commit()
            file.toURI().toString()
        } catch (_: Exception) {
            // The old file is kept only if some URL had been recorded for it, even though that URL
            // differs from `u`. Otherwise the caller gets the remote URL.
            if (file.exists() && file.length() > 0L && guardada.isNotEmpty()) file.toURI().toString() else u
        }
    }

    fun limpiarPlatillo(platilloId: String) {
        val id = platilloId.trim()
        if (id.isBlank()) return
        // The trimmed id matches `claveCache` for non-blank ids. The `tmp_` entries are not
        // reached here.
        archivo(id).delete()
        prefs.edit().remove(prefKeyUrl(id)).commit()
    }

    fun limpiarTodo() {
        try {
            dir.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {
        }
        prefs.edit().clear().commit()
    }

    private fun archivo(cacheKey: String): File {
        // The key is cut to 160 characters and every character outside letters, digits, '.', '_'
        // and '-' becomes '_'. For example, "a/b c" maps to "a_b_c".
        val safe = cacheKey.take(160).replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(dir, safe)
    }

    private fun prefKeyUrl(cacheKey: String): String = "url_$cacheKey"

    private suspend fun descargarAArchivo(urlStr: String, destino: File) {
        withContext(Dispatchers.IO) {
            // Bytes go to a sibling `.tmp` file first, so `destino` is replaced only after the
            // full copy. If the rename fails, the temp file is copied over `destino` and then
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
        private const val CARPETA = "wesero_platillos_cache"
        private const val PREFS = "wesero_platillo_img_meta"
    }
}
