package cn.ralbelio.whiteboard.ui.export

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Exports through the ExportViewModel that MainActivity's Hilt graph provides: a page whose stored
 * drawing is a red square on white, 200 x 100 px at mdpi, so the 50 dp watermark sits at
 * (130, 30)-(180, 80). Files are read back through the FileProvider Uris the export returns.
 * Robolectric's PdfDocument has no native document and its public Documents folder lies outside
 * FileProvider's external root, so PDF and Documents exports are not exercised here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context get() = compose.activity

    /**
     * FileProvider keeps each authority's roots in a static cache; every Robolectric test has its own
     * data directory, so the roots of an earlier test are dropped.
     */
    @Before
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    private fun exportViewModel() = ViewModelProvider(compose.activity)[ExportViewModel::class.java]

    private fun drawnPage(id: String): PageItem {
        val drawing = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 20 until 60) for (y in 20 until 60) drawing.setPixel(x, y, android.graphics.Color.RED)
        runBlocking { assertTrue(PersistenceManager(context).saveImage(drawing, "canvas_draw_$id")) }
        return PageItem(id = id, index = 0, pageBackground = PageBackground(color = Color.White), width = 200f, height = 100f)
    }

    private fun export(
        isPro: Boolean,
        pages: List<PageItem>,
        format: ExportFormat,
        destination: ExportDestination
    ): ExportViewModel.ExportResult.Success {
        val viewModel = exportViewModel()
        viewModel.resetExportResult()
        compose.runOnIdle {
            viewModel.exportWhiteboard(
                isProUser = isPro,
                pageSize = Pair(200, 100),
                pages = pages,
                format = format,
                destination = destination,
                context = context
            )
        }
        // The main looper is idled here, so the export's return to the main dispatcher runs.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            viewModel.exportResult.value != null
        }
        val result = viewModel.exportResult.value
        assertTrue("$result", result is ExportViewModel.ExportResult.Success)
        return result as ExportViewModel.ExportResult.Success
    }

    private fun readBytes(uri: Uri): ByteArray {
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        return context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    private fun decode(uri: Uri): Bitmap {
        val bytes = readBytes(uri)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun pngExportHoldsThePagePixelsAndTheWatermarkWhileNotPro() {
        val page = drawnPage("export_png_page")
        val free = decode(export(false, listOf(page), ExportFormat.PNG, ExportDestination.SHARE).uris.single())
        val pro = decode(export(true, listOf(page), ExportFormat.PNG, ExportDestination.SHARE).uris.single())

        assertEquals(200, free.width)
        assertEquals(100, free.height)
        assertEquals(android.graphics.Color.RED, free.getPixel(40, 40))
        assertEquals(android.graphics.Color.WHITE, free.getPixel(100, 10))
        // The watermark covers the bottom-right corner only while the user is not Pro.
        assertEquals(android.graphics.Color.WHITE, pro.getPixel(155, 55))
        assertNotEquals(pro.getPixel(155, 55), free.getPixel(155, 55))
        assertEquals(android.graphics.Color.RED, pro.getPixel(40, 40))
    }

    @Test
    fun shareStartsAChooserWhoseStreamReadsBackTheFile() {
        val page = drawnPage("share_page")
        val result = export(false, listOf(page), ExportFormat.PNG, ExportDestination.SHARE)

        val started = shadowOf(context.application).nextStartedActivity
        assertNotNull(started)
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        @Suppress("DEPRECATION")
        val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(result.uris.single(), stream)
        assertEquals(android.graphics.Color.RED, decode(stream).getPixel(40, 40))
    }
}
