// Stand-in (test support, registered in robolectric.properties for the tests and the launcher) for the
// host's android.graphics.pdf.PdfDocument, which does not work under Robolectric ("document is closed!").
// Each page is a white bitmap (2 px per PDF point) whose canvas the app's own code draws on; writeTo
// writes a minimal PDF with every page as one image, so the file opens and shows what the app drew.
package com.belnovan.wesero

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Lets the app's PdfDocument code run under Robolectric. startPage gives out a Page whose canvas
 * paints on a fresh white bitmap, finishPage files that bitmap with its PageInfo, and writeTo
 * turns the filed pages into PDF bytes. Calls must go startPage then finishPage for each page,
 * then writeTo, then close. Only one page may be open at once, and after close every call except
 * getPages fails its check.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Finished pages in the order they were finished; writeTo numbers PDF objects by this order,
     * so page i becomes objects 3+3i to 5+3i.
     */
    private val paginas = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    /**
     * The page startPage gave out and finishPage has not yet taken back, with its bitmap; null
     * between pages.
     */
    private var abierta: Pair<PdfDocument.Page, Bitmap>? = null
    private var cerrado = false

    /** The host's constructor opens a native document; the stand-in has nothing to open. */
    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!cerrado) { "document is closed!" }
        check(abierta == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(
            pageInfo.pageWidth * ESCALA, pageInfo.pageHeight * ESCALA, Bitmap.Config.ARGB_8888
        )
        // A new ARGB bitmap is fully transparent, and rgbComprimido drops alpha, so anything left
        // unpainted would come out black without this erase.
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(ESCALA.toFloat(), ESCALA.toFloat()) }
        // Page is built through reflection around this canvas and the caller's PageInfo; the app
        // draws on page.canvas, which paints straight into the filed bitmap.
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
        abierta = page to bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!cerrado) { "document is closed!" }
        val actual = checkNotNull(abierta) { "no current page" }
        // Identity check: a different Page object, even one with equal info, is refused.
        check(actual.first === page) { "invalid page" }
        paginas += page.info to actual.second
        abierta = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = paginas.map { it.first }

    /**
     * The whole file is built in memory first, because the xref table needs the byte offset of
     * every object; out is written to once and not closed here.
     */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!cerrado) { "document is closed!" }
        check(abierta == null) { "current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // ISO-8859-1 gives one byte per character, so pdf.size() stays an exact byte offset for
        // the xref.
        fun texto(s: String) = pdf.write(s.toByteArray(Charsets.ISO_8859_1))
        // The offset is recorded before writing, and the object's number is the count after adding
        // it, so objects are numbered 1, 2, 3… in call order.
        fun objeto(cuerpo: String, flujo: ByteArray? = null) {
            offsets += pdf.size()
            texto("${offsets.size} 0 obj\n$cuerpo\n")
            if (flujo != null) {
                texto("stream\n"); pdf.write(flujo); texto("\nendstream\n")
            }
            texto("endobj\n")
        }

        texto("%PDF-1.4\n")
        // These references must match the numbers objeto will assign below; with two pages this
        // yields "3 0 R 6 0 R".
        val kids = paginas.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        objeto("<< /Type /Catalog /Pages 2 0 R >>")
        objeto("<< /Type /Pages /Kids [$kids] /Count ${paginas.size} >>")
        paginas.forEachIndexed { i, (info, bitmap) ->
            val n = 3 + i * 3
            val w = info.pageWidth
            val h = info.pageHeight
            objeto(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] " +
                    "/Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>"
            )
            // The cm operator stretches the unit-square image to w×h points, so a bitmap at 2 px
            // per point exactly fills the MediaBox.
            val contenido = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray(Charsets.ISO_8859_1)
            objeto("<< /Length ${contenido.size} >>", contenido)
            val imagen = rgbComprimido(bitmap)
            objeto(
                "<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} " +
                    "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${imagen.size} >>",
                imagen
            )
        }
        val inicioXref = pdf.size()
        // Object 0 is the required free entry. Each line is 20 bytes: a 10-digit offset, a 5-digit
        // generation, and the in-use flag.
        texto("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { texto("%010d 00000 n \n".format(it)) }
        texto("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$inicioXref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }

    @Implementation
    protected fun close() {
        check(!cerrado) { "document is closed!" }
        cerrado = true
    }

    /**
     * Drops alpha and writes rows top to bottom, the order PDF image samples use; toByte keeps the
     * low 8 bits, so shr 16 gives red. Deflater's zlib output is what /FlateDecode expects.
     */
    private fun rgbComprimido(bitmap: Bitmap): ByteArray {
        val pixeles = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixeles, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val salida = ByteArrayOutputStream()
        DeflaterOutputStream(salida).use { z ->
            val fila = ByteArray(bitmap.width * 3)
            for (y in 0 until bitmap.height) {
                for (x in 0 until bitmap.width) {
                    val p = pixeles[y * bitmap.width + x]
                    fila[x * 3] = (p shr 16).toByte()
                    fila[x * 3 + 1] = (p shr 8).toByte()
                    fila[x * 3 + 2] = p.toByte()
                }
                z.write(fila)
            }
        }
        return salida.toByteArray()
    }

    private companion object {
        const val ESCALA = 2
    }
}
