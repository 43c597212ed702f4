package cn.ralbelio.whiteboard.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the device's PDF engine behind android.graphics.pdf.PdfRenderer, whose native side
 * does not run under Robolectric: Apache PDFBox reads the document, counts its pages and renders a
 * page into the given Bitmap. Apply with
 * `@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])`.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: the descriptor belongs to the caller, who closes it.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    protected fun close() {
        document.close()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var renderer: ShadowPdfRenderer
        private var index = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.renderer = Shadow.extract(renderer)
            this.index = index
        }

        private val box get() = renderer.document.getPage(index).cropBox

        @Implementation
        protected fun getIndex(): Int = index

        @Implementation
        protected fun getWidth(): Int = box.width.toInt()

        @Implementation
        protected fun getHeight(): Int = box.height.toInt()

        /** Draws over the bitmap's pixels; without a transform the page fills the bitmap (or clip). */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val w = destination.width
            val h = destination.height
            // PDFBox clears the page area first, so the page is drawn apart and laid over the pixels.
            val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val clip = destClip ?: Rect(0, 0, w, h)
            val graphics = page.createGraphics()
            graphics.background = Color(0, 0, 0, 0)
            graphics.clipRect(clip.left, clip.top, clip.width(), clip.height())
            if (transform != null) {
                val m = FloatArray(9).also { transform.getValues(it) }
                graphics.transform(AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]))
            } else {
                graphics.translate(clip.left, clip.top)
                graphics.scale(clip.width() / box.width.toDouble(), clip.height() / box.height.toDouble())
            }
            PDFRenderer(renderer.document).renderPageToGraphics(index, graphics)
            graphics.dispose()
            val pixels = IntArray(w * h)
            destination.getPixels(pixels, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, w, h, pixels, 0, w)
            image.createGraphics().apply { drawImage(page, 0, 0, null) }.dispose()
            image.getRGB(0, 0, w, h, pixels, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        @Implementation
        protected fun close() {
        }
    }
}
