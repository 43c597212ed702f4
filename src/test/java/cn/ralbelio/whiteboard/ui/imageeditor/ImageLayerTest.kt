package cn.ralbelio.whiteboard.ui.imageeditor

import android.content.Context
import cn.ralbelio.whiteboard.stubs.forgetFileProviderRoots
import org.junit.Before
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Size
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

// One test: FileProvider keeps its path roots in a static cache, which a second test's new data
// directory would not match.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLayerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun redBitmap(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Before
    fun setUp() = forgetFileProviderRoots()

    @Test
    fun insertedImageIsCroppedInTheEditorAndLockedIntoThePage() = runBlocking {
        val tools = ToolsViewModel()
        val canvas = CanvasViewModel()
        canvas.setCurrentPageSize(Size(400f, 400f))
        tools.addImageAsFloatingLayer(context, redBitmap(200, 100), Size(400f, 400f))
        val added = tools.movableImageStates.value.single()

        // Editor: crop to the left half.
        tools.imageEditorManager.editExistingImage(added.id)
        assertTrue(tools.applyActiveImageEditorResultToStage(context, true, 0f, 0f, 0.5f, 1f))
        val cropped = tools.getMovableImageState(added.id)!!
        assertNotEquals(added.uri, cropped.uri)
        assertEquals(added.width / 2f, cropped.width, 0.01f)
        assertEquals(added.height, cropped.height, 0.01f)
        tools.cancelImageEditing()

        // Lock: the image is baked into the page and leaves the movable list.
        assertTrue(tools.applyImageToCanvas(added.id, canvas, context))
        assertTrue(tools.movableImageStates.value.isEmpty())
        repeat(20) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertNotNull(canvas.canvasState.value.pageBitmap)
        val page = canvas.canvasState.value.pageBitmap!!
        var redPixels = 0
        for (x in 0 until page.width step 4) for (y in 0 until page.height step 4) {
            if (page.getPixel(x, y) == Color.RED) redPixels++
        }
        assertTrue("page has no red pixels", redPixels > 0)
    }
}
