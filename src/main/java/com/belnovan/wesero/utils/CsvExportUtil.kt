package com.belnovan.wesero.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * CSV para abrir en Excel: filas con campos entre comillas cuando hace falta (RFC 4180) y archivo
 * compartido por el FileProvider, igual que los PDF.
 */
object CsvExportUtil {

    /** Una línea CSV; los campos con coma, comillas o saltos de línea van entre comillas dobles. */
    fun fila(campos: List<String>): String =
        campos.joinToString(",") { campo ->
            if (campo.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                "\"" + campo.replace("\"", "\"\"") + "\""
            } else campo
        }

    fun compartir(
        context: Context,
        baseName: String,
        lineas: List<String>,
        subject: String,
        chooserTitle: String
    ) {
        val dir = File(context.cacheDir, "reportes")
        dir.mkdirs()
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val file = File(dir, "${baseName}_$ts.csv")
        // La marca BOM hace que Excel lea el archivo como UTF-8 (acentos); las líneas terminan en CRLF.
        file.writeText("\uFEFF" + lineas.joinToString("\r\n") + "\r\n", Charsets.UTF_8)
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.provider", file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, chooserTitle).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }
}
