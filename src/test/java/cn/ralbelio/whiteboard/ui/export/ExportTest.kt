/*
 * Tests the export flow end to end under Robolectric with native graphics. Helpers save a drawn
 * page bitmap, start ExportViewModel's export, and turn the main looper until a result is
 * published. Each file is then read back through the content resolver. The tests cover PNG pixels
 * and the watermark, the share chooser's intents, a PDF saved to the public Documents folder, a
 * stroke's position on screen against the export, and a multi-page PDF shared from the pages
 * dialog. The UI-driven tests first accept the privacy dialog and create a finite document through
 * openFiniteDocument before they click any export controls.
 */
package cn.ralbelio.whiteboard.ui.export

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.stubs.ShadowPdfDocument
import cn.ralbelio.whiteboard.stubs.drawn
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.stubs.forgetFileProviderRoots
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import java.io.File
import java.nio.file.Files
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Exports through the ExportViewModel that MainActivity's Hilt graph provides: a page whose stored
 * drawing is a red square on white, 200 x 100 px at mdpi, so the 50 dp watermark sits at
 * (130, 30)-(180, 80). Files are read back through the FileProvider Uris the export returns.
 * PDFs are written through ShadowPdfDocument (PDFBox) and their pages counted with PDFBox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class ExportTest {

    /**
     * The rule launches MainActivity. The tests use that activity both as their Context and as the
     * ViewModel store owner.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so the activity is read each time it is used, while the rule is running
     * the test, and never at construction.
     */
    private val context get() = compose.activity

    /**
     * Runs before every test, ahead of any export that hands back FileProvider Uris.
     */
    @Before
    fun setUp() = forgetFileProviderRoots()

    /**
     * With the activity as owner, every call in one test returns the same instance the screens
     * use, so export results from an earlier call stay visible.
     */
    private fun exportViewModel() = ViewModelProvider(compose.activity)[ExportViewModel::class.java]

    /**
     * Saves a 200x100 bitmap under the name "canvas_draw_" plus the id, and returns a PageItem
     * with that same id, a white background and the same size. This gives export something to
     * render.
     */
    private fun drawnPage(id: String): PageItem {
        val drawing = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // The square spans x and y 20..59, so (40, 40) is red and (100, 10) stays transparent in
        // the saved drawing.
        for (x in 20 until 60) for (y in 20 until 60) drawing.setPixel(x, y, android.graphics.Color.RED)
        // saveImage suspends, so runBlocking makes sure the file exists before any export starts;
        // a false result fails the test at once.
        runBlocking { assertTrue(PersistenceManager(context).saveImage(drawing, "canvas_draw_$id")) }
        return PageItem(id = id, index = 0, pageBackground = PageBackground(color = Color.White), width = 200f, height = 100f)
    }

    /**
     * Starts one export on the shared view model and blocks until it publishes a result. It
     * returns only a Success; any other result fails the test.
     */
    private fun export(
        isPro: Boolean,
        pages: List<PageItem>,
        format: ExportFormat,
        destination: ExportDestination
    ): ExportViewModel.ExportResult.Success {
        val viewModel = exportViewModel()
        // Clears the previous result. Without this, a Success left by the first export in the same
        // test would end the wait at once.
        viewModel.resetExportResult()
        // Called on the UI thread once Compose is idle, which is where the view model's coroutine
        // is launched.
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
        // The message is the result's text, so a failed export shows its error in the test output.
        assertTrue("$result", result is ExportViewModel.ExportResult.Success)
        return result as ExportViewModel.ExportResult.Success
    }

    private fun readBytes(uri: Uri): ByteArray {
        // Only Uris under the app's own FileProvider authority (package name plus ".fileprovider")
        // pass this check.
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        // The !! fails the test if the resolver returns no stream for the Uri.
        return context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    private fun decode(uri: Uri): Bitmap {
        val bytes = readBytes(uri)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun pngExportHoldsThePagePixelsAndTheWatermarkWhileNotPro() {
        val page = drawnPage("export_png_page")
        // single() also checks that one PNG page gives exactly one Uri.
        val free = decode(export(false, listOf(page), ExportFormat.PNG, ExportDestination.SHARE).uris.single())
        val pro = decode(export(true, listOf(page), ExportFormat.PNG, ExportDestination.SHARE).uris.single())

        assertEquals(200, free.width)
        assertEquals(100, free.height)
        assertEquals(android.graphics.Color.RED, free.getPixel(40, 40))
        // (100, 10) lies outside both the red square and the watermark box (130, 30)-(180, 80), so
        // it shows the page's white background.
        assertEquals(android.graphics.Color.WHITE, free.getPixel(100, 10))
        // The watermark covers the bottom-right corner only while the user is not Pro.
        assertEquals(android.graphics.Color.WHITE, pro.getPixel(155, 55))
        // (155, 55) is the centre of the box (130, 30)-(180, 80). If the free export matches the
        // Pro export there, no watermark was drawn.
        assertNotEquals(pro.getPixel(155, 55), free.getPixel(155, 55))
        // The Pro export still holds the drawing, so its white at (155, 55) is not just a blank
        // image.
        assertEquals(android.graphics.Color.RED, pro.getPixel(40, 40))
    }

    @Test
    fun shareStartsAChooserWhoseStreamReadsBackTheFile() {
        val page = drawnPage("share_page")
        val result = export(false, listOf(page), ExportFormat.PNG, ExportDestination.SHARE)

        // Takes the first activity the application has started and removes it from Robolectric's
        // queue; it is null if nothing was started.
        val started = shadowOf(context.application).nextStartedActivity
        assertNotNull(started)
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        @Suppress("DEPRECATION")
        val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream must be the very Uri the export returned.
        assertEquals(result.uris.single(), stream)
        assertEquals(android.graphics.Color.RED, decode(stream).getPixel(40, 40))
    }

    /** Runs on the main dispatcher while the main looper keeps turning. */
    private fun <T> onMain(block: suspend () -> T): T {
        // The block is queued on the main looper. Under Robolectric that queue only runs when it
        // is idled, which the wait loop does on each poll.
        val deferred = CoroutineScope(Dispatchers.Main).async { block() }
        compose.waitUntil(20_000) {
            ShadowLooper.idleMainLooper()
            deferred.isCompleted
        }
        // The deferred has already completed, so await returns at once with the block's value, or
        // rethrows its exception.
        return runBlocking { deferred.await() }
    }

    /**
     * Drains the main looper before each check of the condition, and fails after 20 seconds if the
     * condition never holds.
     */
    private fun idleUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Past the privacy dialog, on a new finite document of [pages] pages. */
    private fun openFiniteDocument(pages: Int) {
        compose.onNodeWithText(context.getString(R.string.privacy_policy_agree)).performClick()
        val whiteboard = ViewModelProvider(context)[WhiteboardViewModel::class.java]
        // createNewDocumentAwait reports success as a Boolean, and it has to run on the main
        // dispatcher.
        assertTrue(onMain { whiteboard.createNewDocumentAwait("export", isInfiniteCanvas = false, context = context) })
        idleUntil { whiteboard.currentDocument.value?.metadata?.isInfiniteCanvas == false }
        // Adds one page at a time and waits for each to show in the pages list, so a pending
        // addition is never counted twice. If the new document already has enough pages, nothing
        // is added.
        while (whiteboard.pages.value.size < pages) {
            val before = whiteboard.pages.value.size
            whiteboard.addNewPage(context)
            idleUntil { whiteboard.pages.value.size > before }
        }
    }

    /**
     * PDFBox parses the bytes; use closes the loaded document once the pages are counted.
     */
    private fun pdfPageCount(bytes: ByteArray) = Loader.loadPDF(bytes).use { it.numberOfPages }

    @Test
    fun allPagesAsPdfToDocumentsHasThatManyPages() {
        // As on a device, the public Documents folder lies under the external storage root.
        val external = Files.createTempDirectory("external")
        // The storage root and the public directory point at the same fresh temp dir, so every
        // test run starts from an empty folder.
        ShadowEnvironment.setExternalStorageDirectory(external)
        ShadowEnvironment.setExternalStoragePublicDirectory(external)
        openFiniteDocument(3)

        compose.onNodeWithContentDescription(context.getString(R.string.export)).performClick()
        // performScrollTo brings the option into view inside the export sheet before it is
        // clicked.
        compose.onNodeWithText(context.getString(R.string.save_all_as_pdf_to_folder)).performScrollTo().performClick()
        // The toast is the signal that the folder export has finished.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(context.getString(R.string.export_success_folder), ShadowToast.getTextOfLatestToast())
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Whiteboard")
        // single() asserts that exactly one file was written to the fresh Whiteboard folder.
        val pdf = folder.listFiles()!!.single()
        assertTrue(pdf.name.endsWith(".pdf"))
        // One PDF page for each of the three document pages.
        assertEquals(3, pdfPageCount(pdf.readBytes()))
    }

    /**
     * Where the stroke crosses row 150 and column 300: the first and last pixel unlike the page there
     * (the screen's left toolbar, x < 100, left out).
     */
    private fun strokeExtent(bitmap: Bitmap): List<Int?> {
        // Row 150 is compared with its pixel at x = 600, and column 300 with its pixel at y = 400.
        // Both reference points lie off the swipe, so they show the bare page. A value is null
        // when no pixel differs.
        val row = (100 until bitmap.width).filter { bitmap.getPixel(it, 150) != bitmap.getPixel(600, 150) }
        val column = (0 until bitmap.height).filter { bitmap.getPixel(300, it) != bitmap.getPixel(300, 400) }
        // The order is first x, last x, first y, last y.
        return listOf(row.firstOrNull(), row.lastOrNull(), column.firstOrNull(), column.lastOrNull())
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    fun aStrokeIsExportedWhereAndAsLargeAsTheScreenShowsIt() {
        openFiniteDocument(1)
        val canvas = ViewModelProvider(context)[CanvasViewModel::class.java]
        // At mdpi one dp is one px. The swipe runs along y = 150 from x = 200 to x = 420, so it
        // crosses both row 150 and column 300.
        compose.onNodeWithTag("whiteboard_screen").performTouchInput { swipe(Offset(200f, 150f), Offset(420f, 150f), 300) }
        // isDirty turns true once the stroke is recorded on the canvas.
        idleUntil { canvas.canvasState.value.isDirty }
        // Opening the export sheet saves the page; the share reads the saved drawing.
        compose.onNodeWithContentDescription(context.getString(R.string.export)).performClick()
        idleUntil { !canvas.canvasState.value.isDirty }
        compose.onNodeWithText(context.getString(R.string.share_as_image)).performScrollTo().performClick()
        // peek leaves the intent in the queue, so nextStartedActivity can still take it below.
        idleUntil { shadowOf(context.application).peekNextStartedActivity() != null }

        // The main window as drawn (the export sheet has a window of its own)
        val decor = context.window.decorView
        val onScreen = strokeExtent(decor.drawn())
        // The stroke's first x on row 150 should sit at the swipe's start, 200, within 2 px.
        assertEquals(200f, onScreen[0]!!.toFloat(), 2f)
        @Suppress("DEPRECATION")
        val send = shadowOf(context.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val exported = strokeExtent(decode(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!))
        // Within a pixel: the screen filters the bitmap down, the export does not.
        assertTrue("$onScreen vs $exported", onScreen.zip(exported).all { (s, e) -> e != null && abs(s!! - e) <= 1 })
    }

    @Test
    fun pagesDialogSharesThePdfOfTheSelectedPages() {
        // Three pages, of which two get selected below.
        openFiniteDocument(3)

        compose.onNodeWithContentDescription(context.getString(R.string.cd_pages)).performClick()
        // These two labels are matched as literal texts, not resource strings.
        compose.onNodeWithText("多选").performClick()
        // Pages 1 and 3 are selected; page 2 is left out.
        compose.onNodeWithText(context.getString(R.string.page_number, 1)).performClick()
        compose.onNodeWithText(context.getString(R.string.page_number, 3)).performClick()
        compose.onNodeWithText("导出").performClick()
        idleUntil { shadowOf(context.application).peekNextStartedActivity() != null }

        @Suppress("DEPRECATION")
        val send = shadowOf(context.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION")
        assertEquals(2, pdfPageCount(readBytes(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)))
    }
}
