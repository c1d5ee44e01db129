/*
 * Builds an A4 sales report with Android's PdfDocument, saves it under the app cache and opens the
 * system share chooser for it. generarYCompartir calls generarPDF, which draws the banner on the
 * first page and then the summary, the optional dishes table and the optional waiters table. Each
 * section moves the cursor y of a shared PageCtx and calls ensure before drawing, so content that
 * would reach the bottom margin moves to a new page and the old page gets its footer. finish must
 * run once, after all drawing, before the document is written. The paint helpers make a new Paint
 * on each call, so shrinking one cell's font changes no other cell.
 */
package com.belnovan.wesero.utils

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.belnovan.wesero.viewmodels.DatosReporte
import com.belnovan.wesero.viewmodels.EstadisticasMesero
import com.belnovan.wesero.viewmodels.ResumenGeneral
import com.belnovan.wesero.viewmodels.TopPlatillo
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Genera un PDF de ventas con branding del restaurante y lo comparte mediante el selector del sistema.
 *
 * Requiere un FileProvider con authorities="${applicationId}.provider".
 */
object PdfReporteUtil {

    // ── Paleta ──────────────────────────────────────────────────────────────────
    private val C_RED_DARK  = Color.rgb(139, 26,  26)
    private val C_RED_MID   = Color.rgb(80,  20,  20)
    private val C_GOLD      = Color.rgb(185, 140, 0)
    private val C_TEXT      = Color.rgb(25,  25,  25)
    private val C_TEXT_SOFT = Color.rgb(110, 110, 110)
    private val C_ROW_ALT   = Color.rgb(252, 245, 245)
    private val C_BORDER    = Color.rgb(210, 170, 170)

    // ── Layout A4 @72 dpi ────────────────────────────────────────────────────────
    private const val W         = 595      // A4 px width
    private const val H         = 842      // A4 px height
    private const val M         = 36f      // margen lateral
    private const val LH        = 17f      // altura fila normal
    private const val TH        = 20f      // altura fila tabla
    private const val HEADER_H  = 78f      // banner cabecera
    /**
     * Used both as the gap below the banner and as the cursor advance after every section title.
     */
    private const val GAP_TRAS_HEADER = 28f
    /** Primer y de contenido (reserva para título de sección tras cabecera). */
    private const val CONTENT_Y_START = HEADER_H + GAP_TRAS_HEADER

    // ── Formatos ─────────────────────────────────────────────────────────────────
    private val fmtFull = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX"))

    // ── API pública ───────────────────────────────────────────────────────────────

    fun generarYCompartir(context: Context, datos: DatosReporte, branding: PdfReporteBranding) {
        // The file is fully written before sharing starts; a null or blank restaurant name falls
        // back to "Restaurante" in the subject.
        val archivo = generarPDF(context, datos, branding)
        val nombreInterno = (branding.nombreRestaurante?.trim() ?: "").ifBlank { "Restaurante" }
        // The authority must match the declared FileProvider, and its paths must cover
        // cacheDir/reportes or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.provider", archivo
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "$nombreInterno — Ventas (${datos.rangoTexto})")
            // Lets the app chosen by the user read the content URI without storage permissions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start even when the context is not an Activity.
        context.startActivity(
            Intent.createChooser(intent, "Compartir reporte PDF")
                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
    }

    // ── Generación ────────────────────────────────────────────────────────────────

    private class PageCtx(
        val pdf: PdfDocument,
        private val pieIzquierda: String
    ) {
        /**
         * Holds the number the next page will get, so the current page is always num - 1 in the
         * footer calls.
         */
        private var num = 1
        /**
         * Declared after num on purpose: newPage reads and increments num while the constructor
         * runs, so the first page is number 1.
         */
        var page: PdfDocument.Page = newPage()
        /**
         * The first page starts at 106 (78 banner + 28) to leave room for the banner; later pages
         * start at 54.
         */
        var y = CONTENT_Y_START
        val c get() = page.canvas

        private fun newPage(): PdfDocument.Page =
            pdf.startPage(PdfDocument.PageInfo.Builder(W, H, num++).create())

        /**
         * Starts a new page when the block would pass 782 (842 - 60), which keeps content above
         * the footer line at 820. Example: y = 770 and needed = 20 gives 790 > 782, so the footer
         * is drawn, the page is closed and y resets to 54.
         */
        fun ensure(needed: Float) {
            if (y + needed > H - 60f) {
                drawPageFooter(c, num - 1, pieIzquierda)
                pdf.finishPage(page)
                page = newPage()
                y = 54f
            }
        }

        /**
         * Closes the last page with its footer; nothing may be drawn on ctx after this.
         */
        fun finish() {
            drawPageFooter(c, num - 1, pieIzquierda)
            pdf.finishPage(page)
        }
    }

    private fun generarPDF(
        context: Context,
        datos: DatosReporte,
        branding: PdfReporteBranding
    ): File {
        val pdf = PdfDocument()
        val pieIzq = branding.etiquetaPie("Reporte de ventas")
        val ctx = PageCtx(pdf, pieIzq)

        // The banner is drawn on the first page's canvas without ensure; it relies on y already
        // starting below it.
        drawHeader(ctx.c, datos.rangoTexto, branding)
        // The summary is always drawn; the two tables are skipped when their lists are empty.
        drawResumen(ctx, datos.resumen)
        if (datos.topPlatillos.isNotEmpty()) drawTopPlatillos(ctx, datos.topPlatillos)
        if (datos.estadisticas.isNotEmpty()) drawMeseros(ctx, datos.estadisticas)
        ctx.finish()

        val dir = File(context.cacheDir, "reportes").also { it.mkdirs() }
        // The name has one-second resolution, so two reports made in the same second share a name
        // and the later write replaces the file.
        val ts  = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val out = File(dir, "reporte_ventas_$ts.pdf")
        // The document is closed even if writing fails; the exception still reaches the caller.
        try { FileOutputStream(out).use { pdf.writeTo(it) } } finally { pdf.close() }
        return out
    }

    // ── Secciones ─────────────────────────────────────────────────────────────────

    private fun drawHeader(canvas: Canvas, rangoTexto: String, branding: PdfReporteBranding) {
        canvas.drawRect(0f, 0f, W.toFloat(), HEADER_H, fillPaint(C_RED_DARK))
        val nombreU = (branding.nombreRestaurante?.trim() ?: "").ifBlank { "Restaurante" }
        // A 60-character name becomes its first 53 characters plus "…".
        val nombreDraw = truncarTexto(nombreU, 54)
        canvas.drawText(nombreDraw, M, 24f, textPaint(C_GOLD, 12f, bold = true))
        canvas.drawText("REPORTE DE VENTAS", M, 42f,
            textPaint(Color.WHITE, 15.5f, bold = true))
        canvas.drawText("Período: $rangoTexto", M, 60f,
            textPaint(Color.rgb(220, 200, 200), 9.5f))
        // Fecha generación — alineada a la derecha
        val fechaStr = "Generado: ${fmtFull.format(Date())}"
        // Right-aligned at x = 559, so its right edge meets the right margin.
        canvas.drawText(fechaStr, W - M, 60f,
            textPaint(Color.rgb(200, 180, 180), 8.5f).also {
                it.textAlign = Paint.Align.RIGHT
            })
        canvas.drawLine(0f, HEADER_H, W.toFloat(), HEADER_H, strokePaint(C_GOLD, 1.2f))
    }

    /** Recorta el texto a [max] caracteres terminando en elipsis. */
    private fun truncarTexto(s: String, max: Int): String =
        if (s.length <= max) s else s.take(max - 1) + "…"

    private fun drawResumen(ctx: PageCtx, r: ResumenGeneral) {
        // Reserves 100 so the title, the 28 gap and the 52-high cards stay together on one page.
        ctx.ensure(100f)
        drawSectionTitle(ctx.c, ctx.y, "RESUMEN GENERAL")
        ctx.y += GAP_TRAS_HEADER

        // Tarjetas de totales
        val cardW = (W - M * 2 - 8f) / 2f
        // Each card is (595 - 72 - 8) / 2 = 257.5 wide; this one spans 36 to 293.5.
        drawStatCard(ctx.c, RectF(M, ctx.y, M + cardW, ctx.y + 52f),
            "Total Vendido", "$${"%,.2f".format(r.totalVentas)}", C_GOLD)
        // Starts 8 past the first card, at 301.5, and ends on the right margin at 559.
        drawStatCard(ctx.c, RectF(M + cardW + 8f, ctx.y, W - M, ctx.y + 52f),
            "Órdenes Cerradas", "${r.totalOrdenes}", Color.rgb(56, 142, 60))
        // 52 for the card height plus an 8 gap.
        ctx.y += 60f

        // Desglose por método
        if (r.porMetodo.isNotEmpty() && r.totalVentas > 0) {
            // Only these three keys are listed, in this fixed order; other keys in porMetodo are
            // not drawn, and methods with no amount are skipped.
            listOf(
                "EFECTIVO" to "Efectivo",
                "TRANSFERENCIA" to "Transferencia",
                "TARJETA" to "Tarjeta"
            ).forEach { (clave, etiqueta) ->
                val monto = r.porMetodo[clave] ?: 0.0
                if (monto > 0) {
                    ctx.ensure(LH)
                    // The percentage is truncated, not rounded: 333.33 of 1000 shows 33%. The
                    // totalVentas > 0 guard above avoids a division by zero.
                    val pct = (monto / r.totalVentas * 100).toInt()
                    ctx.c.drawText("$etiqueta:", M + 4f, ctx.y, textPaint(C_TEXT_SOFT, 10f))
                    ctx.c.drawText("$${"%,.2f".format(monto)}  ($pct%)", W - M - 4f, ctx.y,
                        right(textPaint(C_TEXT, 10f, bold = true)))
                    ctx.y += LH
                }
            }
        }
        ctx.y += 12f
    }

    private fun drawTopPlatillos(ctx: PageCtx, platillos: List<TopPlatillo>) {
        // Reserves the title and header plus at most five rows; later rows each call ensure(TH)
        // and break pages one at a time.
        ctx.ensure(TH * minOf(platillos.size, 5) + 40f)
        drawSectionTitle(ctx.c, ctx.y, "PLATILLOS MÁS VENDIDOS")
        ctx.y += GAP_TRAS_HEADER

        // Columnas: # | platillo | unidades | órdenes | total
        drawTableHeader(ctx, listOf(
            40f  to "#",
            62f  to "Platillo",
            439f to "Unidades",
            491f to "Órdenes",
            529f to "Total"
        ))

        platillos.forEachIndexed { i, p ->
            ctx.ensure(TH)
            val y = ctx.y
            // Odd rows get a shaded band from 13 above to 5 below the text baseline y.
            if (i % 2 != 0) ctx.c.drawRect(M, y - 13f, W - M, y + 5f, fillPaint(C_ROW_ALT))
            // The first three places get their own colours, with gold for first; later rows use
            // plain text colour.
            val color = when (i) { 0 -> C_GOLD; 1 -> Color.rgb(120, 120, 130); 2 -> Color.rgb(150, 100, 70); else -> C_TEXT }
            ctx.c.drawText("#${i + 1}", M + 4f, y, textPaint(color, 9f, bold = i < 3))
            // Names are cut at 40 characters with no ellipsis.
            ctx.c.drawText(p.nombre.take(40), 62f, y, textPaint(color, 10f, bold = i == 0))
            ctx.c.drawText("${p.cantidadTotal}", 469f, y,
                right(textPaint(color, 10f, bold = true)))
            ctx.c.drawText("${p.vecesOrdenado}", 521f, y, right(textPaint(C_TEXT_SOFT, 9f)))
            // Monto: se reduce la fuente si el texto no cabe
            val montoStr = "$${"%,.2f".format(p.montoTotal)}"
            val paintTotal = right(textPaint(color, 10f, bold = i < 3))
            // Steps down 0.5 from 10 and stops at 7.5 (five steps). The column is the 34 between the
            // orders' right edge and this one; at 7.5, text wider than that is still drawn as is.
            while (paintTotal.measureText(montoStr) > 34f && paintTotal.textSize > 7.5f) {
                paintTotal.textSize -= 0.5f
            }
            ctx.c.drawText(montoStr, W - M - 4f, y, paintTotal)
            ctx.c.drawLine(M, y + 5f, W - M, y + 5f, strokePaint(C_BORDER, 0.5f))
            ctx.y += TH
        }
        ctx.y += 12f
    }

    private fun drawMeseros(ctx: PageCtx, estadisticas: List<EstadisticasMesero>) {
        ctx.ensure(TH + 20f)
        drawSectionTitle(ctx.c, ctx.y, "RENDIMIENTO POR MESERO")
        ctx.y += GAP_TRAS_HEADER

        // Columnas de la tabla
        drawTableHeader(ctx, listOf(
            40f  to "Mesero",
            201f to "Órdenes",
            271f to "Efectivo",
            351f to "Transferencia",
            441f to "Tarjeta",
            529f to "Total"
        ))

        estadisticas.forEachIndexed { i, s ->
            ctx.ensure(TH)
            val y = ctx.y
            if (i % 2 != 0) ctx.c.drawRect(M, y - 13f, W - M, y + 5f, fillPaint(C_ROW_ALT))

            // Nombre del mesero
            ctx.c.drawText(s.mesero.nombre.take(22), M + 4f, y, textPaint(C_TEXT, 9.5f))
            // Columnas numéricas alineadas a la derecha
            ctx.c.drawText("${s.ordenesCerradas}", 236f, y, right(textPaint(C_TEXT, 9.5f)))
            // Method amounts are rounded to whole units with no grouping separator; a missing key
            // shows $0.
            ctx.c.drawText("$${"%.0f".format(s.porMetodo["EFECTIVO"] ?: 0.0)}", 336f, y,
                right(textPaint(C_TEXT, 9.5f)))
            ctx.c.drawText("$${"%.0f".format(s.porMetodo["TRANSFERENCIA"] ?: 0.0)}", 426f, y,
                right(textPaint(C_TEXT, 9.5f)))
            ctx.c.drawText("$${"%.0f".format(s.porMetodo["TARJETA"] ?: 0.0)}", 491f, y,
                right(textPaint(C_TEXT, 9.5f)))
            val sTotal = "$${"%,.2f".format(s.totalVentas)}"
            val paintTot = right(textPaint(C_GOLD, 9.5f, bold = true))
            // Shrinks by 0.35 from 9.5 while the size is above 7, giving 9.15, 8.8 … 7.05 and then
            // 6.7, so a very wide total can end at 6.7.
            while (paintTot.measureText(sTotal) > 64f && paintTot.textSize > 7f) {
                paintTot.textSize -= 0.35f
            }
            ctx.c.drawText(sTotal, W - M - 4f, y, paintTot)
            ctx.c.drawLine(M, y + 5f, W - M, y + 5f, strokePaint(C_BORDER, 0.5f))
            ctx.y += TH
        }

        // Fila de totales
        ctx.ensure(24f)
        // Gives the totals band a small gap from the last row.
        ctx.y += 4f
        ctx.c.drawRect(M, ctx.y - 13f, W - M, ctx.y + 5f, fillPaint(Color.rgb(245, 230, 230)))
        // Sums the waiters' own totals, not the summary's totalVentas, so the two figures match
        // only when the lists agree.
        val totalGeneral = estadisticas.sumOf { it.totalVentas }
        ctx.c.drawText("TOTAL GENERAL", M + 4f, ctx.y,
            textPaint(C_RED_DARK, 9.5f, bold = true))
        val sTot = "$${"%,.2f".format(totalGeneral)}"
        val paintTotGen = right(textPaint(C_RED_DARK, 10f, bold = true))
        // Steps by 0.5 from 10 and stops once the size reaches 7.5.
        while (paintTotGen.measureText(sTot) > 319f && paintTotGen.textSize > 7.5f) {
            paintTotGen.textSize -= 0.5f
        }
        ctx.c.drawText(sTot, W - M - 4f, ctx.y, paintTotGen)
        ctx.y += TH
    }

    // ── Helpers visuales ──────────────────────────────────────────────────────────

    private fun drawSectionTitle(canvas: Canvas, y: Float, text: String) {
        // Here y is the top of the bar, not a text baseline; the title's baseline sits 14 below
        // it.
        canvas.drawRect(M, y, W - M, y + 20f, fillPaint(C_RED_DARK))
        canvas.drawText(text, M + 8f, y + 14f, textPaint(Color.WHITE, 10f, bold = true))
    }

    /** Tarjeta KPI con número ajustado al ancho para no salirse del marco. */
    private fun drawStatCard(
        canvas: Canvas, rect: RectF,
        label: String, value: String, valueColor: Int
    ) {
        canvas.drawRoundRect(rect, 6f, 6f, fillPaint(Color.rgb(250, 243, 243)))
        canvas.drawRoundRect(rect, 6f, 6f, strokePaint(C_BORDER, 1f))
        // Etiqueta a la izquierda, valor alineado a la derecha
        canvas.drawText(label, rect.left + 10f, rect.top + 16f, textPaint(C_TEXT_SOFT, 9f))
        // For a 257.5-wide card this gives 237.5; the checks below never use less than 40.
        val inner = (rect.right - 10f) - (rect.left + 10f)
        var sz = 16f
        val valueP = textPaint(valueColor, sz, bold = true).also { it.textAlign = Paint.Align.RIGHT }
        // Steps by 0.75 from 16 while the size is above 9: 16, 15.25 … 9.25, then 8.5, which is
        // the smallest size reached.
        while (sz > 9f && valueP.measureText(value) > inner.coerceAtLeast(40f)) {
            sz -= 0.75f
            valueP.textSize = sz
        }
        // If the value is still too wide at the smallest size, it is cut with an ellipsis instead.
        val valueDraw = if (valueP.measureText(value) > inner.coerceAtLeast(40f)) {
            truncarMontoVisual(value, inner.coerceAtLeast(40f), valueP)
        } else value
        canvas.drawText(valueDraw, rect.right - 10f, rect.top + 38f, valueP)
        valueP.textAlign = Paint.Align.LEFT
    }

    /**
     * Returns text that fits unchanged; otherwise it drops characters from the end until text plus
     * "…" fits or only three characters are left, so a long amount such as "$1,234,567.89" loses
     * its last digits.
     */
    private fun truncarMontoVisual(s: String, maxW: Float, paint: Paint): String {
        if (paint.measureText(s) <= maxW) return s
        var t = s
        while (t.length > 3 && paint.measureText("$t…") > maxW) t = t.dropLast(1)
        return "$t…"
    }

    /**
     * The band spans 13 above to 6 below baseline y. Labels are left-aligned at their x, while the
     * data cells use right-aligned x values. This method does not call ensure, so callers must
     * reserve space for it.
     */
    private fun drawTableHeader(ctx: PageCtx, columns: List<Pair<Float, String>>) {
        ctx.c.drawRect(M, ctx.y - 13f, W - M, ctx.y + 6f, fillPaint(C_RED_MID))
        val p = textPaint(Color.rgb(255, 215, 100), 9f, bold = true)
        columns.forEach { (x, label) -> ctx.c.drawText(label, x, ctx.y, p) }
        ctx.y += TH
    }

    /**
     * The rule at 820 and the text at 832 sit below the 782 limit that ensure keeps content above.
     */
    private fun drawPageFooter(canvas: Canvas, pageNum: Int, pieIzquierda: String) {
        canvas.drawLine(M, H - 22f, W - M, H - 22f, strokePaint(C_BORDER, 0.8f))
        // A label of more than 72 characters is cut to 71 plus "…".
        val left = truncarTexto(pieIzquierda, 72)
        canvas.drawText(left, M, H - 10f, textPaint(C_TEXT_SOFT, 8f))
        // Número de página a la derecha
        canvas.drawText("Pág. $pageNum", W - M, H - 10f, right(textPaint(C_TEXT_SOFT, 8f)))
    }

    // ── Paint helpers ─────────────────────────────────────────────────────────────

    private fun fillPaint(color: Int) =
        Paint().apply { this.color = color; style = Paint.Style.FILL; isAntiAlias = true }

    private fun strokePaint(color: Int, width: Float) =
        Paint().apply {
            this.color = color; style = Paint.Style.STROKE
            strokeWidth = width; isAntiAlias = true
        }

    /**
     * A new Paint on each call, so callers may change its size or alignment freely.
     */
    private fun textPaint(color: Int, size: Float, bold: Boolean = false) =
        Paint().apply {
            this.color = color; textSize = size
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            isAntiAlias = true
        }

    /**
     * Changes the given paint and returns that same object, not a copy.
     */
    private fun right(p: Paint) = p.also { it.textAlign = Paint.Align.RIGHT }
}
