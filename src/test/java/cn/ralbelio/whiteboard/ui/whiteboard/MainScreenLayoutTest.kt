/*
 * Runs the full MainActivity on a 960 by 600 dp landscape screen with native graphics, so the
 * pixels of drawn views and bitmaps can be read back. Before each test the privacy policy is
 * accepted and a finite document is created through WhiteboardViewModel. The screen is then driven
 * with taps, double taps, long presses and swipes on real nodes. The view models come from the
 * activity's ViewModelProvider, so the asserts read the same instances the screen uses. settle is
 * called after every action, before the next lookup or assertion.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.doubleClick
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.assertOnOpaqueDialog
import cn.ralbelio.whiteboard.stubs.drawn
import cn.ralbelio.whiteboard.stubs.forgetFileProviderRoots
import cn.ralbelio.whiteboard.stubs.onMain
import cn.ralbelio.whiteboard.stubs.pixels
import cn.ralbelio.whiteboard.stubs.settle
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The main screen's layering on a landscape tablet: the open editor takes the input above the
 * toolbars, the canvas centre is free for the layers, dialogs stand in windows of their own, and
 * the pinned palette colours the next stroke.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-mdpi")
class MainScreenLayoutTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The getters are re-evaluated on each use; ViewModelProvider hands back the instance already
     * held for this activity rather than a new one.
     */
    private val activity get() = compose.activity
    private val provider get() = ViewModelProvider(activity)
    private val tools get() = provider[ToolsViewModel::class.java]
    private val canvas get() = provider[CanvasViewModel::class.java]
    private val whiteboard get() = provider[WhiteboardViewModel::class.java]

    @Before
    fun openFinitePage() {
        forgetFileProviderRoots()
        // The privacy policy agreement shown at start is accepted before anything else is tapped.
        compose.onNodeWithText(activity.getString(R.string.privacy_policy_agree)).performClick()
        compose.settle()
        // isInfiniteCanvas = false gives a page with a size, which currentPageSize reads in the
        // tests below.
        onMain { whiteboard.createNewDocumentAwait("layout", isInfiniteCanvas = false, context = activity) }
        compose.settle()
    }

    @Test
    fun aDoubleTapAtTheLayerCentreOpensTheEditorThatRotatesFlipsAndCancels() {
        // A 200 by 100 bitmap filled with one colour, added as a floating layer.
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        onMain { tools.addImageAsFloatingLayer(activity, bitmap, whiteboard.currentPageSize(activity)) }
        compose.settle()
        val layer = tools.movableImageStates.value.single()
        compose.onNodeWithTag("whiteboard_screen").performTouchInput {
            // If the layer keeps the bitmap's 200 by 100, the double tap lands at its position
            // plus (100, 50).
            doubleClick(layer.position + Offset(layer.width / 2f, layer.height / 2f))
        }
        compose.settle()
        // The editor, composed last, holds the last of each label.
        fun tap(label: Int) {
            compose.onAllNodesWithContentDescription(activity.getString(label)).onLast().performClick()
            compose.settle()
        }
        tap(R.string.rotate)
        // One rotate tap from 0 gives 90.
        assertEquals(90f, tools.getMovableImageState(layer.id)!!.rotation)
        tap(R.string.flip)
        assertTrue(tools.getMovableImageState(layer.id)!!.flipX)
        // Cancel closes the editor and clears activeImageEditorState.
        tap(R.string.cancel)
        assertNull(tools.activeImageEditorState.value)
    }

    @Test
    fun helpStandsInAWindowOfItsOwn() {
        compose.onNodeWithContentDescription(activity.getString(R.string.more_options)).performClick()
        compose.settle()
        compose.onNodeWithText(activity.getString(R.string.help)).performScrollTo().performClick()
        compose.settle()
        // Help is reached through the more-options menu; its gestures title is expected inside a
        // dialog window.
        compose.assertOnOpaqueDialog(activity.getString(R.string.canvas_gestures))
    }

    @Test
    fun aPolygonPresetSetsTheSides() {
        // Picking RegularPolygon raises the sides picker, which offers the preset "4".
        tools.setCurrentTool(activity, whiteboard.currentPageSize(activity), ToolType.RegularPolygon)
        compose.settle()
        // hasClickAction excludes any plain text "4" that cannot be clicked.
        compose.onNode(hasText("4") and hasClickAction()).performClick()
        compose.settle()
        assertEquals(4, tools.toolConfig.value.numberOfSide)
    }

    @Test
    fun aPinnedPaletteSwatchIsTheNextStrokesColour() {
        // Node index 1 is the second pen slot; a long press opens the colour picker.
        compose.onAllNodesWithContentDescription(activity.getString(R.string.pen))[1].performTouchInput { longClick() }
        compose.settle()
        // The picker's preset swatches show (one of the reds).
        val picker = compose.onNodeWithTag("color_picker_dialog").fetchSemanticsNode()
        // Pixels are read from the dialog's own root view, because the picker is drawn in a window
        // separate from the activity's.
        assertTrue((picker.root as ViewRootForTest).view.rootView.drawn().pixels().any { it == 0xFFF44336.toInt() })
        compose.onNodeWithTag("pen_palette_pin").performScrollTo().performClick()
        compose.settle()
        // The tag's suffix ffff0066 matches the ARGB value 0xFFFF0066 that the page is checked for
        // below.
        compose.onNodeWithTag("pinned_palette_color_ffff0066").performClick()
        compose.settle()
        compose.onNodeWithTag("whiteboard_screen").performTouchInput {
            // A 300 ms drag from (300, 120) to (600, 140) on the screen draws one stroke.
            swipe(Offset(300f, 120f), Offset(600f, 140f), 300)
        }
        compose.settle()
        // The stroke is drawn into the page bitmap, so at least one pixel carries the pinned
        // colour.
        assertTrue(canvas.canvasState.value.pageBitmap!!.pixels().any { it == 0xFFFF0066.toInt() })
    }
}
