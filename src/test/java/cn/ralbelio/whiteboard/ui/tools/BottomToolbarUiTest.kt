/*
 * Drives the bottom toolbar with Compose test clicks on a MainActivity built by Robolectric at a
 * 900 by 600 dp size, and checks that each pick reaches both view models. The test makes its own
 * ToolsViewModel and CanvasViewModel and hands them to BottomToolbar, so after a click it can read
 * bottomToolbarState and canvasState directly. The remaining view models come from Hilt inside
 * setContent. waitForIdle follows each click so the state has settled before it is asserted.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.hilt.navigation.compose.hiltViewModel
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The bottom toolbar as the user taps it: a quick colour and a quick width become the canvas's
 * colour and stroke width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h600dp")
class BottomToolbarUiTest {

    /**
     * An empty rule launches no activity of its own; it only finds nodes in whatever content the
     * test sets on the activity it builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Do-nothing callback so BottomToolbar can be composed without a camera, gallery or editor;
     * the test taps none of these.
     */
    private object NoImageSource : ImageSelectionCallback {
        override fun launchCamera() {}
        override fun launchGallery() {}
        override fun launchBackgroundScanner() {}
        override fun applyBackgroundTemplate(bitmap: Bitmap) {}
        override fun launchImageEditKit(inputUri: Uri?) {}
        override fun setImageProcessMode(isBackground: Boolean) {}
    }

    @Test
    fun quickColourAndWidthGoToTheCanvas() {
        // setup() takes the activity through create, start and resume before setContent replaces
        // its content.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Created outside composition so the asserts read the very instances that BottomToolbar
        // writes to.
        val tools = ToolsViewModel()
        val canvas = CanvasViewModel()
        activity.setContent {
            val whiteboardViewModel: WhiteboardViewModel = hiltViewModel()
            val exportViewModel: ExportViewModel = hiltViewModel()
            val proViewModel: ProViewModel = hiltViewModel()
            BottomToolbar(
                toolsViewModel = tools,
                whiteboardViewModel = whiteboardViewModel,
                backgroundViewModel = BackgroundViewModel(),
                canvasViewModel = canvas,
                exportViewModel = exportViewModel,
                modifier = Modifier,
                context = activity,
                imageSelectionCallback = NoImageSource,
                onOptionSelected = {},
                proViewModel = proViewModel
            )
        }

        // Quick colours are black, red, blue, green; the third pen is blue.
        compose.onAllNodesWithContentDescription(activity.getString(R.string.pen))[2].performClick()
        compose.waitForIdle()
        // Pen node index 2 is also the selectedColorIndex, because colour nodes map one to one
        // onto slots.
        assertEquals(Color.Blue, canvas.canvasState.value.currentColor)
        assertEquals(2, tools.bottomToolbarState.value.selectedColorIndex)

        // Quick widths are 2, 4, 6; each slot draws two icons, so the second slot's are 2 and 3.
        compose.onAllNodesWithContentDescription("Stroke Width")[2].performClick()
        compose.waitForIdle()
        // Node 2 falls in the second slot (nodes 2 and 3), so the slot index is 1 and the width
        // the canvas gets is that slot's 4f.
        assertEquals(4f, canvas.canvasState.value.currentStrokeWidth)
        assertEquals(1, tools.bottomToolbarState.value.selectedStrokeWidthIndex)
    }
}
