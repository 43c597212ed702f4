package cn.ralbelio.whiteboard.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the device's PDF writer behind android.graphics.pdf.PdfDocument, whose native
 * document does not exist under Robolectric: each page's canvas draws into a Bitmap of the page
 * size, and finishing the page lays that Bitmap as an image over a PDFBox page of the same size.
 * Apply with `@Config(shadows = [ShadowPdfDocument::class])`.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private lateinit var document: PDDocument
    private var pageBitmap: Bitmap? = null

    @Implementation
    protected fun __constructor__() {
        document = PDDocument()
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        pageBitmap = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val bitmap = pageBitmap ?: throw IllegalStateException("invalid page")
        pageBitmap = null
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        val pdfPage = PDPage(PDRectangle(page.info.pageWidth.toFloat(), page.info.pageHeight.toFloat()))
        document.addPage(pdfPage)
        PDPageContentStream(document, pdfPage).use {
            it.drawImage(LosslessFactory.createFromImage(document, image), 0f, 0f, w.toFloat(), h.toFloat())
        }
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        document.save(out)
    }

    @Implementation
    protected fun close() {
        document.close()
    }
}
