package cn.ralbelio.whiteboard.ui.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.data.file.DocumentManagerImpl
import cn.ralbelio.whiteboard.data.local.database.WhiteboardDatabase
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.setImageOnBackground
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundFlowTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun settle(until: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (until()) return
            Thread.sleep(10)
        }
    }

    private fun image(): Bitmap =
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(AndroidColor.RED) }

    private fun currentPage(document: WhiteboardDocument?) = document!!.pages[document.currentPageIndex]

    @Test
    fun pickedImageBecomesTheBackgroundAndScansBecomePages() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val repository = WhiteboardRepository(
            DocumentManagerImpl(context, WhiteboardDatabase.getDatabase(context, scope), scope),
            context
        )
        val whiteboard = WhiteboardViewModel(repository)
        val background = BackgroundViewModel()
        whiteboard.connectCanvasViewModel(CanvasViewModel(), background)
        settle { whiteboard.currentDocument.value != null }
        repository.createNewDocument("paged", false)
        settle { whiteboard.currentDocument.value?.metadata?.isInfiniteCanvas == false && whiteboard.currentPage.value != null }

        // A picked image becomes the page background, saved under images/.
        setImageOnBackground(image(), Color.White, background, whiteboard, context)
        settle { currentPage(whiteboard.currentDocument.value).background.imageName != null }
        val imageName = currentPage(whiteboard.currentDocument.value).background.imageName!!
        assertTrue(imageName.startsWith("background_resource_image_"))
        assertTrue(File(context.filesDir, "images/$imageName.png").isFile)

        // It is still the background when the document is loaded again.
        val documentId = whiteboard.currentDocument.value!!.id
        // (updateBackground publishes the page before its save ends; wait for the save.)
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        repository.loadDocument(documentId)
        assertEquals(imageName, currentPage(repository.currentDocument.value).background.imageName)

        // Scanned shots become background pages after the current one.
        val pagesBefore = whiteboard.currentDocument.value!!.pages.size
        val shots = (1..2).map { index ->
            File(context.cacheDir, "scan_$index.png").apply {
                outputStream().use { image().compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.let { Uri.fromFile(it) }
        }
        assertEquals(2, whiteboard.importScannedBackgroundPages(context, shots))
        settle { whiteboard.currentDocument.value!!.pages.size == pagesBefore + 2 }
        assertEquals(pagesBefore + 2, whiteboard.currentDocument.value!!.pages.size)
    }
}
