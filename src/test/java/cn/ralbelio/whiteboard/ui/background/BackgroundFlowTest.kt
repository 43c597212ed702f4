/*
 * Drives MainActivity under Robolectric to check how page backgrounds are set. A colour or tile
 * chosen in the background panel must still be there after the activity is recreated. A gallery
 * pick must be saved as the background image, and a 1:1 crop must replace it. Scanned images must
 * become new pages. Each test agrees to the privacy dialog and creates a finite document, then
 * polls view model state while idling the main looper. FileProvider's root cache is cleared first
 * because every test has its own data directory.
 */
package cn.ralbelio.whiteboard.ui.background

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.forgetFileProviderRoots
import cn.ralbelio.whiteboard.ui.imagecrop.CanvasImageCropActivity
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.importScannedPages
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Backgrounds as the user sets them in MainActivity: the background panel's colour and tile tools,
 * a gallery pick returned through the picker's activity result, its crop, and scanned pages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp")
class BackgroundFlowTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read on each use, so after recreate() it gives the new activity.
     */
    private val context get() = compose.activity

    @Before
    fun setUp() = forgetFileProviderRoots()

    private fun whiteboard() = ViewModelProvider(context)[WhiteboardViewModel::class.java]

    /**
     * The page at the document's current index; this throws while no document is loaded, so
     * callers wait for currentDocument first.
     */
    private fun page() = whiteboard().currentDocument.value!!.let { it.pages[it.currentPageIndex] }

    /**
     * Each poll runs the main looper's pending tasks before it checks the condition, for up to 20
     * s; otherwise work posted to the main thread would not run while the test waits.
     */
    private fun idleUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Starts block on the main dispatcher and idles until it completes, so runBlocking only
     * collects the result or rethrows the failure.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        val deferred = CoroutineScope(Dispatchers.Main).async { block() }
        idleUntil { deferred.isCompleted }
        return runBlocking { deferred.await() }
    }

    /** Past the privacy dialog, on a new finite document. */
    private fun openFiniteDocument() {
        compose.onNodeWithText(context.getString(R.string.privacy_policy_agree)).performClick()
        val whiteboard = whiteboard()
        // The screen opens the last (or a first) document on start; the new one comes after it.
        idleUntil { whiteboard.currentDocument.value != null }
        // The suspend call must report success, and it runs on the main dispatcher through onMain.
        assertTrue(onMain { whiteboard.createNewDocumentAwait("backgrounds", isInfiniteCanvas = false, context = context) })
        // Waits until the new finite document is current and has a current page.
        idleUntil { whiteboard.currentDocument.value?.metadata?.isInfiniteCanvas == false && whiteboard.currentPage.value != null }
    }

    /** The panel's grid shows each tool by its description. */
    private fun chooseBackgroundTool(descriptionRes: Int) {
        // Opens the background panel; the second click picks a tool from its grid.
        compose.onNodeWithContentDescription(context.getString(R.string.background)).performClick()
        compose.onNodeWithContentDescription(context.getString(descriptionRes)).performClick()
        compose.waitForIdle()
    }

    /**
     * Writes a solid red 300x200 PNG into the cache and returns its file Uri; reusing a name
     * overwrites the earlier file.
     */
    private fun redImage(name: String): Uri =
        File(context.cacheDir, name).apply {
            val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(AndroidColor.RED) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.let { Uri.fromFile(it) }

    @Test
    fun colourAndTileFromThePanelPersist() {
        openFiniteDocument()

        chooseBackgroundTool(R.string.tool_transparent_bg_desc)
        idleUntil { page().background.color == Color.Transparent }
        // The background is read again from the recreated activity's view model.
        compose.activityRule.scenario.recreate()
        idleUntil { whiteboard().currentDocument.value != null }
        assertEquals(Color.Transparent, page().background.color)

        chooseBackgroundTool(R.string.tool_horizontal_lines_desc)
        idleUntil { page().background.tileName != null }
        compose.activityRule.scenario.recreate()
        idleUntil { whiteboard().currentDocument.value != null }
        // The tile tool sets the tile name and leaves no image name behind.
        assertEquals("bg_horizontallines", page().background.tileName)
        assertEquals(null, page().background.imageName)
    }

    @Test
    fun galleryPickBecomesTheBackgroundAndItsCropReplacesIt() {
        // Granted up front, so the test can expect the picker's intent right after choosing the
        // tool.
        shadowOf(context.application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES
        )
        openFiniteDocument()

        chooseBackgroundTool(R.string.tool_switch_bg_photos_desc)
        // The picker never runs; its result is delivered by hand, with the red image's Uri as
        // data.
        val picker = shadowOf(context).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(context).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(redImage("picked.png")))
        idleUntil { page().background.imageName != null }
        val imageName = page().background.imageName!!
        assertTrue(imageName.startsWith("background_resource_image_"))
        val saved = File(context.filesDir, "images/$imageName.png")
        // The saved copy keeps the picked image's 300 px width.
        assertEquals(300, BitmapFactory.decodeFile(saved.path).width)

        // The crop tool picks a new image; the crop screen offers the background too. A crop of
        // the new image becomes a layer, a 1:1 crop of the 300x200 background its centred square.
        val tools = ViewModelProvider(context)[ToolsViewModel::class.java]
        // Cropping the new image adds one layer and leaves the background image unchanged.
        cropWithTheCropTool(redImage("new.png"), croppingBackground = false)
        idleUntil { tools.movableImageStates.value.size == 1 }
        assertEquals(imageName, page().background.imageName)
        // A 1:1 crop of the 300x200 background keeps the shorter side, so the saved background
        // becomes 200x200.
        cropWithTheCropTool(redImage("new.png"), croppingBackground = true)
        fun background() = BitmapFactory.decodeFile(File(context.filesDir, "images/${page().background.imageName}.png").path)
        idleUntil { background()?.width == 200 }
        assertEquals(200, background().height)
        // Still one movable image: cropping the background added no layer.
        assertEquals(1, tools.movableImageStates.value.size)
    }

    /** The all-tools list's crop tool picks [picked] from the gallery; the crop screen crops 1:1 and its result goes back. */
    private fun cropWithTheCropTool(picked: Uri, croppingBackground: Boolean) {
        // The first node with this description opens the all-tools list.
        compose.onAllNodesWithContentDescription(context.getString(R.string.toast_image_edit_instructions))[0].performClick()
        compose.waitForIdle()
        val tool = "tool_${ToolType.ExternalImageCrop.name}"
        // The crop tool may lie below the visible part of the list, so it is scrolled into view
        // first.
        compose.onNodeWithTag("tool_list_content").performScrollToNode(hasTestTag(tool))
        compose.onNodeWithTag(tool).performClick()
        val picker = shadowOf(context).nextStartedActivityForResult
        shadowOf(context).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Waits until the picker's result has been handled and the crop screen's intent has been
        // started.
        idleUntil { shadowOf(context).peekNextStartedActivityForResult() != null }
        val cropIntent = shadowOf(context).nextStartedActivityForResult.intent
        // The crop activity is built by hand from the recorded intent, and its controls are
        // clicked through the same compose rule.
        val crop = Robolectric.buildActivity(CanvasImageCropActivity::class.java, cropIntent).setup()
        if (croppingBackground) compose.onNodeWithTag("image_crop_edit_background").performClick()
        compose.onNodeWithTag("image_crop_ratio_RATIO_1_1").performClick()
        compose.onNodeWithTag("image_crop_confirm").performClick()
        // Finishing the activity means the confirm click has set its result intent.
        compose.waitUntil(5_000) { crop.get().isFinishing }
        val result = shadowOf(crop.get()).resultIntent
        // The crop activity is torn down before its result is handed back to MainActivity.
        crop.pause().stop().destroy()
        shadowOf(context).receiveResult(cropIntent, Activity.RESULT_OK, result)
    }

    @Test
    fun scannedShotsBecomePages() {
        shadowOf(context.application).grantPermissions(Manifest.permission.CAMERA)
        openFiniteDocument()
        chooseBackgroundTool(R.string.tool_switch_bg_scanner_desc)
        // Before any capture, both done and delete-last are disabled.
        compose.onNodeWithTag("batch_background_scanner").assertExists()
        // Nothing captured yet: done and delete-last are off.
        compose.onNodeWithTag("scanner_done").assertIsNotEnabled()
        compose.onNodeWithTag("scanner_delete_last").assertIsNotEnabled()
        compose.onNodeWithTag("scanner_close").performClick()

        // The camera is a device: the shots are handed on as the scanner's done callback does.
        val pagesBefore = whiteboard().currentDocument.value!!.pages.size
        // Two images handed to importScannedPages must add exactly two pages.
        onMain { importScannedPages(whiteboard(), context, listOf(redImage("scan_1.png"), redImage("scan_2.png"))) }
        idleUntil { whiteboard().currentDocument.value!!.pages.size == pagesBefore + 2 }
    }
}
