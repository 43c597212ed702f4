/*
 * Checks drawing end to end on MainActivity under Robolectric with native graphics. Touches on the
 * whiteboard screen must change CanvasViewModel's page bitmap on a finite document, or write tile
 * files on the infinite document the app opens first. Each test agrees to the privacy dialog,
 * reaches the view models through the activity's ViewModelProvider and runs their suspend calls
 * through onMain. After every gesture or call, settle lets the looper and the composition catch up
 * before pixels are compared.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.onMain
import cn.ralbelio.whiteboard.stubs.pixels
import cn.ralbelio.whiteboard.stubs.settle
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The drawing core through the app: strokes drawn with touches on the main screen reach the page
 * bitmap (finite) or the tiles (infinite), shapes commit, undo/redo and clear act on the pixels,
 * and the page drawing is saved and read back by a new activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
class DrawingCoreTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read on each use, so after recreate() the view models come from the new activity.
     */
    private val provider get() = ViewModelProvider(compose.activity)
    private val canvas get() = provider[CanvasViewModel::class.java]
    private val tools get() = provider[ToolsViewModel::class.java]
    private val whiteboard get() = provider[WhiteboardViewModel::class.java]

    private fun openWhiteboard() {
        compose.onNodeWithText(compose.activity.getString(R.string.privacy_policy_agree)).performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("whiteboard_screen").assertExists()
    }

    /**
     * Each drag is one 300 ms swipe, followed by settling before anything is read.
     */
    private fun drag(from: Offset, to: Offset) {
        compose.onNodeWithTag("whiteboard_screen").performTouchInput { swipe(from, to, 300) }
        compose.settle()
    }

    private fun pagePixels(): IntArray = assertNotNullBitmap().pixels()

    /**
     * Fails with a message instead of a NullPointerException while no page bitmap exists.
     */
    private fun assertNotNullBitmap(): Bitmap {
        val bitmap = canvas.canvasState.value.pageBitmap
        assertNotNull("no page bitmap", bitmap)
        return bitmap!!
    }

    @Test
    fun finitePageStrokeShapeUndoRedoClearAndReload() {
        openWhiteboard()
        // A finite document of its own
        onMain { whiteboard.createNewDocumentAwait("finite test", isInfiniteCanvas = false, context = compose.activity) }
        compose.settle()
        assertFalse(whiteboard.currentDocument.value!!.metadata.isInfiniteCanvas)
        // The blank page is kept so that the stroke can be shown to change pixels.
        val blank = pagePixels()

        drag(Offset(120f, 250f), Offset(300f, 400f))
        val stroked = pagePixels()
        assertFalse("the stroke changed nothing", blank.contentEquals(stroked))
        assertTrue(canvas.canvasState.value.canUndo)

        // Size(400f, 700f) matches the w400dp-h700dp qualifier, since at mdpi 1 dp is 1 px.
        tools.setCurrentTool(compose.activity, Size(400f, 700f), ToolType.Rectangle)
        compose.settle()
        drag(Offset(100f, 300f), Offset(250f, 450f))
        val withShape = pagePixels()
        assertFalse("the rectangle changed nothing", stroked.contentEquals(withShape))

        // Undo must restore the stroked pixels exactly, and redo must restore the pixels with the
        // shape.
        onMain { canvas.undo() }
        compose.settle()
        assertTrue(pagePixels().contentEquals(stroked))
        onMain { canvas.redo() }
        compose.settle()
        assertTrue(pagePixels().contentEquals(withShape))

        val pageId = whiteboard.currentPage.value!!.id
        val saved = File(compose.activity.filesDir, "images/canvas_draw_$pageId.png")
        // Nothing is saved while the activity stays open, so the file must not exist yet.
        assertFalse(saved.exists())

        // Leaving the screen saves the page; the new activity reads the saved drawing back
        compose.activityRule.scenario.recreate()
        compose.settle()
        assertTrue(saved.exists())
        val reloaded = pagePixels()
        // The reloaded bitmap must have as many non-transparent pixels as the drawing before
        // recreation.
        assertEquals(withShape.count { it != 0 }, reloaded.count { it != 0 })

        onMain { canvas.clearCanvas() }
        compose.settle()
        // Clearing leaves every pixel 0, that is, fully transparent.
        assertTrue(pagePixels().all { it == 0 })
    }

    @Test
    fun aStrokeOfOneMoveReachesItsLastPoint() {
        openWhiteboard()
        onMain { whiteboard.createNewDocumentAwait("ends", isInfiniteCanvas = false, context = compose.activity) }
        compose.settle()
        // Two strokes of the same length: one of many moves, one of a single move.
        drag(Offset(100f, 200f), Offset(300f, 200f))
        compose.onNodeWithTag("whiteboard_screen").performTouchInput {
            down(Offset(100f, 450f))
            moveTo(Offset(300f, 450f))
            up()
        }
        compose.settle()
        val bitmap = assertNotNullBitmap()
        val pixels = bitmap.pixels()
        val painted = pixels.indices.filter { pixels[it] != 0 }
        // The row halfway between the first and the last painted pixel separates the upper stroke
        // from the lower one.
        val middleRow = (painted.first() / bitmap.width + painted.last() / bitmap.width) / 2
        val (upper, lower) = painted.partition { it / bitmap.width < middleRow }
        // A stroke's length is its horizontal extent; both lengths must agree within 4 px.
        fun length(stroke: List<Int>) = stroke.maxOf { it % bitmap.width } - stroke.minOf { it % bitmap.width }
        assertEquals(length(upper).toFloat(), length(lower).toFloat(), 4f)
    }

    @Test
    fun infiniteStrokeWritesATile() {
        openWhiteboard()
        compose.settle()
        // With no document created, the screen is on an infinite canvas.
        assertTrue(whiteboard.currentDocument.value!!.metadata.isInfiniteCanvas)
        val docId = whiteboard.currentDocument.value!!.id
        drag(Offset(120f, 250f), Offset(300f, 400f))
        // Forces a save so that the tile files are written before the directory is listed.
        onMain { canvas.forceSaveCurrentState(compose.activity) }
        val tiles = File(compose.activity.filesDir, "images").listFiles().orEmpty()
            .filter { it.name.startsWith("infinite_tile_${docId}_") }
        assertTrue("no tile written", tiles.isNotEmpty())
        assertTrue(canvas.infiniteVisibleTiles.value.isNotEmpty())
    }
}
