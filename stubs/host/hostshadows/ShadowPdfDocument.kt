// Stand-in, on the host's side, for the PDF writer behind android.graphics.pdf.PdfDocument:
// Robolectric lacks its natives (startPage throws "document is closed!"). Registered in
// src/test/resources/robolectric.properties. Each page's canvas draws into a bitmap of the
// page's size, and writeTo hands the pages to PDFBox, one PDF page each.
package hostshadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Keeps pages in start order, never drops them, and has writeTo emit them as quality-90 JPEG
 * images rather than vector content.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Bitmap>()

    @Implementation
    fun __constructor__() {
    }

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        pages.add(bitmap)
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    /**
     * Ignores the page, unlike Android, which throws if it is not the current one.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            for (bitmap in pages) {
                val size = PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat())
                val page = PDPage(size)
                pdf.addPage(page)
                val jpeg = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
                PDPageContentStream(pdf, page).use {
                    it.drawImage(JPEGFactory.createFromByteArray(pdf, jpeg.toByteArray()), 0f, 0f, size.width, size.height)
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    fun close() {
    }
}
