/*
 * Draws three A4 PDF reports with Android's PdfDocument: a satisfaction-survey list, a dish-sales
 * comparison against an earlier period, and an attendance log. Each is then handed to a share
 * chooser. Each public entry point creates a PdfDocument and a Page helper and draws the red
 * header band on the first page only. It then draws table rows while advancing the shared
 * Page.cursorY, and Page.ensure opens a fresh page when a row would cross into the footer zone.
 * Page.terminar stamps the footer and finishes the last page, and only after that does
 * guardarYCompartir write, close and share the document.
 */
package com.belnovan.wesero.utils

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.belnovan.wesero.viewmodels.DatosReporteAsistencias
import com.belnovan.wesero.viewmodels.DatosReporteEncuestas
import com.belnovan.wesero.viewmodels.DatosReportePlatillos
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PDF para Encuestas, Platillos (comparativa) y Asistencias.
 * Genera nativamente con PdfDocument, sin dependencias de red.
 */
object PdfReportesExtra {

    /**
     * 595 x 842 points is A4 in PDF units (1/72 inch); all coordinates below are in these units.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 36f
    private const val LINE_HEIGHT = 16f
    private const val TITLE_HEIGHT = 18f
    private const val HEADER_H = 78f
    private const val GAP_TRAS_HEADER = 28f
    /**
     * 78 + 28 = 106, the first baseline under the header band; only the first page gets this
     * offset.
     */
    private const val CONTENT_Y_START = HEADER_H + GAP_TRAS_HEADER

    private val C_RED    = Color.rgb(139, 26,  26)
    private val C_RED_M  = Color.rgb( 80, 20,  20)
    private val C_GOLD   = Color.rgb(185, 140,  0)
    private val C_TEXT   = Color.rgb( 25,  25,  25)
    private val C_SOFT   = Color.rgb(110, 110, 110)
    private val C_ROW    = Color.rgb(252, 245, 245)
    private val C_BORDER = Color.rgb(210, 170, 170)

    /**
     * Shared formatter for both the header timestamp and the per-row dates.
     */
    private val fmtFull = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX"))

    /**
     * Owns the page currently being drawn and the vertical cursor that every drawing routine reads
     * and advances.
     */
    private class Page(
        private val pdf: PdfDocument,
        private val pieDoc: String
    ) {
        // Holds the number the next started page will get, so the current page is always
        // pageNumber - 1.
        private var pageNumber = 1
        var cursorY = CONTENT_Y_START
        // Constructing a Page starts page 1 immediately, which leaves pageNumber at 2.
        var page: PdfDocument.Page = pdf.startPage(
            PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create()
        )
        val c: Canvas get() = page.canvas

        // Breaks the page when the row would pass 842 - 36 - 20 = 786; with cursorY 770 and needed
        // 22 the sum is 792, so the footer is stamped, the page finished and a new one started.
        fun ensure(needed: Float) {
            if (cursorY + needed > PAGE_HEIGHT - MARGIN - 20f) {
                pie(c, pieDoc, pageNumber - 1)
                pdf.finishPage(page)
                page = pdf.startPage(
                    PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create()
                )
                // Continuation pages have no header band, so content restarts at 36 + 18 = 54.
                cursorY = MARGIN + 18f
            }
        }

        // Must run once after the last row and before writeTo, since PdfDocument only writes
        // finished pages.
        fun terminar() {
            pie(c, pieDoc, pageNumber - 1)
            pdf.finishPage(page)
        }
    }

    /**
     * Footer sits at fixed y 820/832, below the 786 limit that ensure keeps row content above.
     */
    private fun pie(canvas: Canvas, footer: String, num: Int) {
        canvas.drawLine(MARGIN, 820f,
            PAGE_WIDTH - MARGIN, 820f, stroke(C_BORDER, 0.8f))
        // Names over 78 characters become 77 characters plus an ellipsis, keeping the total at 78.
        val f = footer.let { if (it.length > 78) it.take(77) + "…" else it }
        canvas.drawText(f, MARGIN, 832f, txt(C_SOFT, 8f))
        canvas.drawText("Pág. $num", PAGE_WIDTH - MARGIN, 832f,
            txt(C_SOFT, 8f).apply { textAlign = Paint.Align.RIGHT })
    }

    /**
     * Fills the top 78 points in red and writes name, title, period and generation time inside
     * that band.
     */
    private fun encabezado(
        canvas: Canvas,
        titulo: String,
        subtitulo: String,
        branding: PdfReporteBranding
    ) {
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), HEADER_H, fill(C_RED))
        // A null or blank restaurant name falls back to "Restaurante".
        val nombre = branding.nombreRestaurante?.trim().orEmpty().ifBlank { "Restaurante" }
        val nombreClip = if (nombre.length > 54) nombre.take(53) + "…" else nombre
        canvas.drawText(nombreClip, MARGIN, 24f, txt(C_GOLD, 12f, bold = true))
        canvas.drawText(titulo, MARGIN, 42f, txt(Color.WHITE, 15.5f, bold = true))
        canvas.drawText(subtitulo, MARGIN, 60f, txt(C_GOLD, 9.5f))
        // The timestamp is taken at drawing time, not when the report data was gathered.
        val fNow = "Generado: ${fmtFull.format(Date())}"
        canvas.drawText(fNow, PAGE_WIDTH - MARGIN, 60f,
            txt(Color.rgb(200, 180, 180), 8.5f).apply { textAlign = Paint.Align.RIGHT })
        canvas.drawLine(0f, HEADER_H, PAGE_WIDTH.toFloat(), HEADER_H, stroke(C_GOLD, 1.2f))
    }

    // ─── ENCUESTAS ────────────────────────────────────────────────────────────

    fun compartirEncuestas(
        context: Context,
        d: DatosReporteEncuestas,
        branding: PdfReporteBranding
    ) {
        val pdf = PdfDocument()
        val p = Page(pdf, branding.etiquetaPie("Encuestas"))
        encabezado(p.c, "ENCUESTAS DE SATISFACCIÓN", "Período: ${d.rangoTexto}", branding)
        p.cursorY = CONTENT_Y_START

        // On the first page the cursor is at 106, so this check cannot trigger a page break here.
        p.ensure(40f)
        p.c.drawRect(MARGIN, p.cursorY, PAGE_WIDTH - MARGIN, p.cursorY + 20f, fill(C_RED_M))
        p.c.drawText("Resumen", MARGIN + 8f, p.cursorY + 14f, txt(Color.WHITE, 10f, bold = true))
        // Advances past the 20-point bar plus an 8-point gap before the summary lines.
        p.cursorY += 28f

        p.c.drawText("Total encuestas: ${d.total}", MARGIN, p.cursorY, txt(C_TEXT, 10f))
        p.cursorY += LINE_HEIGHT
        // Locale.US forces a dot decimal separator; an average of 0.8333 prints as "0.833".
        p.c.drawText(
            "Promedio puntaje (0–1): ${"%.3f".format(Locale.US, d.promedioPuntaje)}",
            MARGIN, p.cursorY, txt(C_TEXT, 10f)
        )
        p.cursorY += LINE_HEIGHT + 8f

        if (d.encuestas.isEmpty()) {
            p.c.drawText("Sin encuestas en el período.", MARGIN, p.cursorY, txt(C_SOFT, 10f))
        } else {
            p.ensure(TITLE_HEIGHT + 12f)
            filaTitEnc(p, listOf("Fecha", "Mesa", "Mesero", "Pts", "Sí/No"))
            d.encuestas.forEachIndexed { i, e ->
                p.ensure(LINE_HEIGHT + 6f)
                // Odd rows get a tinted band from 12 above to 6 below the baseline, giving
                // alternating shading.
                if (i % 2 == 1)
                    p.c.drawRect(MARGIN, p.cursorY - 12f, PAGE_WIDTH - MARGIN,
                        p.cursorY + 6f, fill(C_ROW))
                val f = fmtFull.format(Date(e.timestamp))
                val mesa  = e.mesa.take(8)
                val mesero = e.meseroNombre.take(14)
                val pts   = "%.2f".format(Locale.US, e.puntajeNormalizado)
                // Each answer becomes one digit in question order, so true, false, true, true
                // yields "1011/4"; it is not a count of yes answers.
                val siNo  = "${if (e.p1AtencionAmable) 1 else 0}${if (e.p2TiempoEsperaOk) 1 else 0}" +
                        "${if (e.p3ComidaExpectativas) 1 else 0}${if (e.p4Recomendaria) 1 else 0}/4"
                p.c.drawText(f,     MARGIN + 4f,   p.cursorY, txt(C_TEXT, 8f))
                p.c.drawText(mesa,  MARGIN + 108f,  p.cursorY, txt(C_TEXT, 8f))
                p.c.drawText(mesero, MARGIN + 158f, p.cursorY, txt(C_TEXT, 8f))
                p.c.drawText(pts,   MARGIN + 288f,  p.cursorY, txt(C_GOLD, 8f, bold = true))
                p.c.drawText(siNo,  MARGIN + 328f,  p.cursorY, txt(C_SOFT, 8f))
                val sug = e.sugerenciaMejora.trim().take(42)
                if (sug.isNotEmpty()) {
                    p.c.drawText("«$sug»", MARGIN + 4f, p.cursorY + 11f, txt(C_SOFT, 7f))
                    p.cursorY += LINE_HEIGHT + 10f
                } else {
                    p.cursorY += LINE_HEIGHT + 2f
                }
                // Separator sits 2 points above the next row's baseline.
                p.c.drawLine(MARGIN, p.cursorY - 2f, PAGE_WIDTH - MARGIN, p.cursorY - 2f,
                    stroke(C_BORDER, 0.4f))
            }
        }

        p.terminar()
        guardarYCompartir(
            context, pdf, "reporte_encuestas",
            "${branding.nombreParaCsv()} — Encuestas (${d.rangoTexto})",
            "application/pdf",
            branding
        )
    }

    /**
     * The column steps below must match the x offsets used for data rows: 4, then +104 = 108, +50
     * = 158, +130 = 288, +40 = 328.
     */
    private fun filaTitEnc(p: Page, cols: List<String>) {
        p.c.drawRect(MARGIN, p.cursorY - 12f, PAGE_WIDTH - MARGIN, p.cursorY + 8f, fill(C_RED_M))
        // Ancho de cada columna; las columnas extra usan 80
        var x = MARGIN + 4f
        cols.forEachIndexed { i, s ->
            p.c.drawText(s, x, p.cursorY, txt(C_GOLD, 8f, bold = true))
            x += when (i) {
                0 -> 104f
                1 -> 50f
                2 -> 130f
                3 -> 40f
                else -> 80f
            }
        }
        // Leaves 22 points between the header baseline and the first data row.
        p.cursorY += TITLE_HEIGHT + 4f
    }

    // ─── PLATILLOS (ASCENSO / DESCENSO) ───────────────────────────────────────

    fun compartirPlatillos(
        context: Context,
        d: DatosReportePlatillos,
        branding: PdfReporteBranding
    ) {
        val pdf = PdfDocument()
        val p = Page(pdf, branding.etiquetaPie("Platillos"))
        encabezado(p.c, "DESPLAZAMIENTO DE PLATILLOS", "Período: ${d.rangoTexto}", branding)
        p.cursorY = CONTENT_Y_START

        // States the earlier range that the "Und ant." and "Var%" columns refer to.
        p.c.drawText(
            "Comparación con: ${d.rangoAnteriorTexto}",
            MARGIN, p.cursorY, txt(C_SOFT, 9f)
        )
        p.cursorY += LINE_HEIGHT + 6f

        if (d.filas.isEmpty()) {
            p.c.drawText("Sin ventas registradas en el período.", MARGIN, p.cursorY, txt(C_SOFT, 10f))
        } else {
            p.ensure(TITLE_HEIGHT + 10f)
            // Numeric columns are right-aligned, so each x is the column's right edge, e.g. 595 -
            // 36 - 160 = 399 for units.
            p.c.drawRect(MARGIN, p.cursorY - 12f, PAGE_WIDTH - MARGIN,
                p.cursorY + 8f, fill(C_RED_M))
            p.c.drawText("#",           MARGIN + 4f,   p.cursorY, txt(C_GOLD, 8f, bold = true))
            p.c.drawText("Platillo",    MARGIN + 22f,  p.cursorY, txt(C_GOLD, 8f, bold = true))
            p.c.drawText("Und",         PAGE_WIDTH - MARGIN - 160f, p.cursorY,
                txt(C_GOLD, 8f, bold = true).apply { textAlign = Paint.Align.RIGHT })
            p.c.drawText("Und ant.",    PAGE_WIDTH - MARGIN - 100f, p.cursorY,
                txt(C_GOLD, 8f, bold = true).apply { textAlign = Paint.Align.RIGHT })
            p.c.drawText("Var%",        PAGE_WIDTH - MARGIN - 52f, p.cursorY,
                txt(C_GOLD, 8f, bold = true).apply { textAlign = Paint.Align.RIGHT })
            p.c.drawText("Monto",       PAGE_WIDTH - MARGIN - 4f, p.cursorY,
                txt(C_GOLD, 8f, bold = true).apply { textAlign = Paint.Align.RIGHT })
            p.cursorY += TITLE_HEIGHT + 4f

            d.filas.forEachIndexed { i, fila ->
                p.ensure(LINE_HEIGHT + 2f)
                if (i % 2 == 1)
                    p.c.drawRect(MARGIN, p.cursorY - 12f, PAGE_WIDTH - MARGIN,
                        p.cursorY + 6f, fill(C_ROW))
                p.c.drawText("${i + 1}", MARGIN + 4f, p.cursorY, txt(C_TEXT, 8f))
                p.c.drawText(fila.nombre.take(38), MARGIN + 22f, p.cursorY,
                    txt(C_TEXT, 8.5f, bold = i < 3))

                // A null variation prints an em dash; otherwise it is rounded to whole percent, so
                // 12.6 becomes "13%".
                val varStr = fila.variacionUnidadesPct?.let { "${"%.0f".format(Locale.US, it)}%" } ?: "—"
                p.c.drawText("${fila.cantidadPeriodo}", PAGE_WIDTH - MARGIN - 160f, p.cursorY,
                    txt(C_TEXT, 8f, bold = true).apply { textAlign = Paint.Align.RIGHT })
                p.c.drawText("${fila.cantidadPeriodoAnterior}", PAGE_WIDTH - MARGIN - 100f, p.cursorY,
                    txt(C_SOFT, 8f).apply { textAlign = Paint.Align.RIGHT })
                p.c.drawText(varStr, PAGE_WIDTH - MARGIN - 52f, p.cursorY,
                    txt(C_GOLD, 8f).apply { textAlign = Paint.Align.RIGHT })
                p.c.drawText("%.2f".format(Locale.US, fila.montoPeriodo), PAGE_WIDTH - MARGIN - 4f, p.cursorY,
                    txt(C_TEXT, 8f).apply { textAlign = Paint.Align.RIGHT })
                p.cursorY += LINE_HEIGHT + 2f
                p.c.drawLine(MARGIN, p.cursorY - 4f, PAGE_WIDTH - MARGIN, p.cursorY - 4f,
                    stroke(C_BORDER, 0.4f))
            }
        }

        p.terminar()
        guardarYCompartir(
            context, pdf, "reporte_platillos",
            "${branding.nombreParaCsv()} — Platillos (${d.rangoTexto})",
            "application/pdf",
            branding
        )
    }

    // ─── ASISTENCIAS ──────────────────────────────────────────────────────────

    fun compartirAsistencias(
        context: Context,
        d: DatosReporteAsistencias,
        branding: PdfReporteBranding
    ) {
        val pdf = PdfDocument()
        val p = Page(pdf, branding.etiquetaPie("Asistencias"))
        encabezado(p.c, "REPORTE DE ASISTENCIAS", "Período: ${d.rangoTexto}", branding)
        p.cursorY = CONTENT_Y_START

        // The total is the list size, so it also reads 0 when the empty-period message is shown.
        p.c.drawText("Total registros: ${d.registros.size}", MARGIN, p.cursorY, txt(C_TEXT, 10f))
        p.cursorY += LINE_HEIGHT + 8f

        if (d.registros.isEmpty()) {
            p.c.drawText("Sin registros en el período.", MARGIN, p.cursorY, txt(C_SOFT, 10f))
        } else {
            p.ensure(TITLE_HEIGHT + 10f)
            p.c.drawRect(MARGIN, p.cursorY - 12f, PAGE_WIDTH - MARGIN,
                p.cursorY + 8f, fill(C_RED_M))
            p.c.drawText("Fecha/hora",  MARGIN + 4f,   p.cursorY, txt(C_GOLD, 8f, bold = true))
            p.c.drawText("Personal",    MARGIN + 118f,  p.cursorY, txt(C_GOLD, 8f, bold = true))
            p.c.drawText("Tipo",        MARGIN + 268f,  p.cursorY, txt(C_GOLD, 8f, bold = true))
            p.c.drawText("Registró",    MARGIN + 378f,  p.cursorY, txt(C_GOLD, 8f, bold = true))
            p.cursorY += TITLE_HEIGHT + 4f

            d.registros.forEachIndexed { i, r ->
                p.ensure(LINE_HEIGHT + 8f)
                if (i % 2 == 1)
                    p.c.drawRect(MARGIN, p.cursorY - 12f, PAGE_WIDTH - MARGIN,
                        p.cursorY + 6f, fill(C_ROW))
                val f = fmtFull.format(Date(r.marcaEnMillis))
                p.c.drawText(f, MARGIN + 4f, p.cursorY, txt(C_TEXT, 7.5f))
                // A blank name falls back to personalId, which is not truncated like the name is.
                p.c.drawText(r.personalNombre.take(18).ifBlank { r.personalId },
                    MARGIN + 118f, p.cursorY, txt(C_TEXT, 8f))
                p.c.drawText(r.tipo.etiqueta().take(22), MARGIN + 268f, p.cursorY,
                    txt(C_TEXT, 7.5f))
                // trim drops the leading space when the role is empty; the combined text is cut to
                // 24 characters.
                val regBy = "${r.registradoPorRol} ${r.registradoPorNombre}".trim().take(24)
                p.c.drawText(regBy, MARGIN + 378f, p.cursorY, txt(C_SOFT, 7f))
                // Automatically closed records get an "(auto)" marker right-aligned at the row's
                // end.
                if (r.esCierreAutomatico) {
                    p.c.drawText("(auto)", PAGE_WIDTH - MARGIN - 4f, p.cursorY,
                        txt(C_SOFT, 7f).apply { textAlign = Paint.Align.RIGHT })
                }
                p.cursorY += LINE_HEIGHT + 2f
                p.c.drawLine(MARGIN, p.cursorY - 4f, PAGE_WIDTH - MARGIN, p.cursorY - 4f,
                    stroke(C_BORDER, 0.4f))
            }
        }

        p.terminar()
        guardarYCompartir(
            context, pdf, "reporte_asistencias",
            "${branding.nombreParaCsv()} — Asistencias (${d.rangoTexto})",
            "application/pdf",
            branding
        )
    }

    // ─── UTILIDADES ───────────────────────────────────────────────────────────

    private fun guardarYCompartir(
        context: Context,
        pdf: PdfDocument,
        base: String,
        subject: String,
        mime: String,
        branding: PdfReporteBranding
    ) {
        // Reports go under the app cache in "reportes"; mkdirs does nothing when the folder
        // already exists.
        val dir = File(context.cacheDir, "reportes")
        dir.mkdirs()
        // Names have one-second resolution, so two reports of the same kind in the same second
        // share a file name and the later overwrites the earlier.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val file = File(dir, "${base}_$ts.pdf")
        // The document is closed once written (or when writing fails), so the same PdfDocument
        // cannot be reused after sharing.
        try { file.outputStream().use { pdf.writeTo(it) } } finally { pdf.close() }
        // The authority must match a FileProvider declared as packageName + ".provider" whose
        // paths cover this cache folder; otherwise getUriForFile throws IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.provider", file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // Lets the chosen receiving app read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, "Compartir PDF").apply {
                // Needed when context is not an Activity, since starting an activity from another
                // context requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    /**
     * Each helper builds a fresh Paint, so callers may change alignment on the result without
     * affecting other draws.
     */
    private fun fill(c: Int): Paint = Paint().apply {
        color = c; style = Paint.Style.FILL; isAntiAlias = true
    }

    private fun stroke(c: Int, w: Float): Paint = Paint().apply {
        color = c; style = Paint.Style.STROKE; strokeWidth = w; isAntiAlias = true
    }

    private fun txt(c: Int, s: Float, bold: Boolean = false): Paint = Paint().apply {
        color = c; textSize = s
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        isAntiAlias = true
    }
}
