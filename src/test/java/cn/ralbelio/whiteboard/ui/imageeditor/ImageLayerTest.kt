/*
 * Drives image layers in MainActivity at 900x600 dp with native graphics. In the first test, a
 * gallery pick becomes a floating layer in ToolsViewModel, and locking that layer draws red into
 * the page bitmap. The editor tests add a layer directly, open it in the editor, and drag the crop
 * frame in small steps, reading its bounds from the "image_crop_frame" node. The last test builds
 * a ToolsViewModel by itself and applies a crop given as fractions.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.forgetFileProviderRoots
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp")
class ImageLayerTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context get() = compose.activity

    /**
     * The image is solid red, so red pixel counts measure image content alone.
     */
    private fun redBitmap(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Before
    fun setUp() = forgetFileProviderRoots()

    private fun idleUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * The block runs on the main dispatcher, and idleUntil turns the looper until the block
     * completes.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        val deferred = CoroutineScope(Dispatchers.Main).async { block() }
        idleUntil { deferred.isCompleted }
        return runBlocking { deferred.await() }
    }

    @Test
    fun insertedImageLockedIntoTheCanvasChangesThePagePixels() {
        // Both the older storage read permission and the media-images one are granted before the
        // photo tool is used.
        shadowOf(context.application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES
        )
        compose.onNodeWithText(context.getString(R.string.privacy_policy_agree)).performClick()
        val tools = ViewModelProvider(context)[ToolsViewModel::class.java]
        val canvas = ViewModelProvider(context)[CanvasViewModel::class.java]
        // On a finite page, small enough to look at each of its pixels.
        val whiteboard = ViewModelProvider(context)[WhiteboardViewModel::class.java]
        // Waits for the startup document before it is replaced with the new finite one.
        idleUntil { whiteboard.currentDocument.value != null }
        assertTrue(onMain { whiteboard.createNewDocumentAwait("images", isInfiniteCanvas = false, context = context) })
        idleUntil { whiteboard.currentDocument.value?.metadata?.isInfiniteCanvas == false && whiteboard.currentPage.value != null }

        // The shortcut bar's photo tool opens the gallery; the picked file comes back as its result.
        compose.onNodeWithContentDescription(context.getString(R.string.tool_insert_photos_desc)).performClick()
        // Takes the activity that was started for a result; it must be a GET_CONTENT picker.
        val picker = shadowOf(context).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = File(context.cacheDir, "insert.png").apply {
            outputStream().use { redBitmap(200, 100).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Delivers the picker's result as though the user had chosen this file.
        shadowOf(context).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil { tools.movableImageStates.value.isNotEmpty() }

        // The layer's lock handle bakes it into the page.
        compose.onNodeWithContentDescription(context.getString(R.string.canvas_locked)).performClick()
        // Locking has worked once the layer list is empty and at least one sampled page pixel is
        // red.
        idleUntil { tools.movableImageStates.value.isEmpty() && redPixels(canvas.canvasState.value.pageBitmap) > 0 }
    }

    @Test
    fun editorCropCutsWhatItsFrameShows() {
        // A 300x100 layer, left half red and right half blue, in the editor.
        val image = redBitmap(300, 100).apply { Canvas(this).drawRect(150f, 0f, 300f, 100f, Paint().apply { color = Color.BLUE }) }
        val layer = editAsLayer(image)
        val tools = ViewModelProvider(context)[ToolsViewModel::class.java]

        // The crop frame's right handle (mid-height, 4px inside the frame) drags its edge to about half.
        val preview = compose.onNodeWithContentDescription(context.getString(R.string.edit_image)).fetchSemanticsNode().boundsInWindow
        val start = Offset(preview.right - 4f, preview.center.y)
        // Ten steps of -0.45 of the preview width move the right edge from about 1.0 to about 0.55
        // of the width, the value checked next within 0.03.
        drag(start, Offset(-preview.width * 0.45f, 0f))
        val resized = cropFrame()
        assertEquals(0.55f, (resized.right - preview.left) / preview.width, 0.03f)
        // Dragged from its middle, the whole frame moves a fifth of the way right.
        drag(resized.center, Offset(preview.width * 0.2f, 0f))
        val frame = cropFrame()
        assertEquals(0.2f, (frame.left - preview.left) / preview.width, 0.03f)
        val left = (frame.left - preview.left) / preview.width
        val right = (frame.right - preview.left) / preview.width
        // Worked example: with the frame at 0.2..0.75, red shows from 0.2 to 0.5, so 0.3 / 0.55 ≈
        // 0.55 of the frame is red. The rest falls in the blue half.
        val shownRed = (minOf(right, 0.5f) - left).coerceAtLeast(0f) / (right - left)

        compose.onNodeWithContentDescription(context.getString(R.string.confirm)).performClick()
        // A new Uri on the layer is the sign that the cropped image has been written.
        idleUntil { tools.getMovableImageState(layer.id)!!.uri != layer.uri }
        val cut = context.contentResolver.openInputStream(tools.getMovableImageState(layer.id)!!.uri)!!.use { BitmapFactory.decodeStream(it) }
        // The share of red pixels along the middle row of the cut should match the red share the
        // frame showed.
        val cutRed = (0 until cut.width).count { cut.getPixel(it, cut.height / 2) == Color.RED } / cut.width.toFloat()
        assertEquals(cutRed, shownRed, 0.03f)
    }

    // Past the privacy gate and once the page's layers are loaded: [image] as a layer, open in the editor.
    private fun editAsLayer(image: Bitmap): ImageEditorState {
        compose.onNodeWithText(context.getString(R.string.privacy_policy_agree)).performClick()
        val tools = ViewModelProvider(context)[ToolsViewModel::class.java]
        val whiteboard = ViewModelProvider(context)[WhiteboardViewModel::class.java]
        // Waits until the tools' overlay belongs to the current page, so the layer is added to the
        // page on screen.
        idleUntil { tools.overlayPageId != null && tools.overlayPageId == whiteboard.currentPage.value?.id }
        // 900x600 matches the test's screen size in dp.
        onMain { tools.addImageAsFloatingLayer(context, image, Size(900f, 600f)) }
        // single() also checks that the page had no other layers.
        val layer = tools.movableImageStates.value.single()
        tools.imageEditorManager.editExistingImage(layer.id)
        // Lets the editor appear before its bounds are read.
        compose.waitForIdle()
        return layer
    }

    // A drag as a device delivers it: the screen recomposes between its moves.
    private fun drag(start: Offset, by: Offset) {
        val screen = compose.onNodeWithTag("whiteboard_screen")
        screen.performTouchInput { down(start) }
        // Ten equal steps of by / 10 add up to the whole offset, and a recomposition runs after
        // each step.
        repeat(10) {
            screen.performTouchInput { moveBy(by / 10f) }
            compose.waitForIdle()
        }
        screen.performTouchInput { up() }
    }

    /**
     * Bounds are in window pixels, the same space as the preview bounds and the touch offsets.
     */
    private fun cropFrame() = compose.onNodeWithTag("image_crop_frame").fetchSemanticsNode().boundsInWindow

    @Test
    fun ratioCropFrameKeepsItsRatioWhenItsBottomEdgeIsDragged() {
        editAsLayer(redBitmap(300, 100))
        compose.onNodeWithContentDescription(context.getString(R.string.ratio_crop)).performClick()
        compose.onNodeWithText("1:1").performClick()
        compose.waitForIdle()

        // The square frame spans the 3:1 image's height; its bottom handle drags up half of it.
        val square = cropFrame()
        // The drag starts 2 px above the frame's bottom edge, on its bottom handle.
        val start = Offset(square.center.x, square.bottom - 2f)
        drag(start, Offset(0f, -square.height * 0.5f))
        val frame = cropFrame()
        // The height should end near half, within 10% of the starting height.
        assertEquals(square.height * 0.5f, frame.height, square.height * 0.1f)
        // The width follows the height within 4 px, so the frame stays 1:1.
        assertEquals(frame.height, frame.width, 4f)
    }

    /**
     * Returns 0 when there is no page yet, so idleUntil keeps waiting.
     */
    private fun redPixels(page: Bitmap?): Int {
        if (page == null) return 0
        var red = 0
        // Only every 4th pixel in each direction is sampled, so the count is about a sixteenth of
        // the red area.
        for (x in 0 until page.width step 4) for (y in 0 until page.height step 4) {
            if (page.getPixel(x, y) == Color.RED) red++
        }
        return red
    }

    @Test
    fun editorCropHalvesTheLayer() = runBlocking {
        // Built directly, outside the activity and its screens.
        val tools = ToolsViewModel()
        tools.addImageAsFloatingLayer(context, redBitmap(200, 100), Size(400f, 400f))
        val added = tools.movableImageStates.value.single()

        // Editor: crop to the left half.
        tools.imageEditorManager.editExistingImage(added.id)
        // The fractions 0, 0, 0.5 and 1 pick the left half named in the comment above; the call
        // must report true.
        assertTrue(tools.applyActiveImageEditorResultToStage(context, true, 0f, 0f, 0.5f, 1f))
        val cropped = tools.getMovableImageState(added.id)!!
        assertNotEquals(added.uri, cropped.uri)
        // A 200x100 layer cropped to its left half keeps its height and halves its width.
        assertEquals(added.width / 2f, cropped.width, 0.01f)
        assertEquals(added.height, cropped.height, 0.01f)
    }
}
