/*
 * Runs MainActivity with native graphics at mdpi and checks the text tool through the UI and
 * through the activity's CanvasViewModel, ToolsViewModel and WhiteboardViewModel. Before each test
 * the text history is cleared and the FileProvider roots are forgotten. openTextEditor accepts the
 * privacy dialog, creates a finite document and selects the text tool. Tests type and confirm
 * text, then read placed boxes, image layers and history entries from the view models. They also
 * diff page bitmap pixels before and after baking, read pixels from the drawn decor view, or
 * decode the QR layer with ZXing.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.stubs.drawn
import cn.ralbelio.whiteboard.stubs.forgetFileProviderRoots
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.onMain
import cn.ralbelio.whiteboard.stubs.pixels
import cn.ralbelio.whiteboard.stubs.settle
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
 * Text on the canvas through the app: the text tool opens the editor, a confirmed text is placed
 * as a box and baked into the page where it stands, the history dialog fills the editor and
 * deletes or clears entries, and the QR action adds an image layer holding the text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
class TextOnCanvasTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each read asks the current activity's provider for its view models.
     */
    private val provider get() = ViewModelProvider(compose.activity)
    private val canvas get() = provider[CanvasViewModel::class.java]
    private val tools get() = provider[ToolsViewModel::class.java]
    private val whiteboard get() = provider[WhiteboardViewModel::class.java]
    private fun string(id: Int) = compose.activity.getString(id)

    @Before
    fun freshHistoryAndFileRoots() {
        // The history database and FileProvider's path roots are process-wide; each test has a
        // new data directory.
        runBlocking { TextHistoryStore(compose.activity).clear() }
        forgetFileProviderRoots()
    }

    /** Accepts the privacy dialog, opens a finite page of its own and selects the text tool. */
    private fun openTextEditor(newDocument: Boolean = true) {
        // With newDocument = false, the current document and page are kept and only the text tool
        // is selected again.
        if (newDocument) {
            compose.onNodeWithText(string(R.string.privacy_policy_agree)).performClick()
            compose.waitForIdle()
            // The document is created through onMain with isInfiniteCanvas false, giving the
            // finite page that the pixel checks rely on.
            onMain { whiteboard.createNewDocumentAwait("text test", isInfiniteCanvas = false, context = compose.activity) }
            compose.settle()
        }
        // The tool is set directly on ToolsViewModel with the current page size, not by a tap in
        // the UI.
        tools.setCurrentTool(compose.activity, whiteboard.currentPageSize(compose.activity), ToolType.Text)
        compose.settle()
        assertNotNull(tools.activeTextEditorState.value)
    }

    private fun type(text: String) {
        // The node with a set-text action is the editor's text field; onNode fails if there is
        // more than one.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.settle()
    }

    private fun confirm() {
        compose.onNodeWithContentDescription(string(R.string.confirm)).performClick()
        compose.settle()
    }

    /**
     * A new store on the activity reads the first history page, giving previews newest first.
     */
    private fun historyPreviews() = runBlocking { TextHistoryStore(compose.activity).loadPage().items.map { it.preview } }

    private fun pagePixels(): IntArray {
        // pageBitmap is the rendered page held in canvasState; if it is null, the test fails with
        // a message.
        val bitmap = canvas.canvasState.value.pageBitmap
        assertNotNull("no page bitmap", bitmap)
        return bitmap!!.pixels()
    }

    @Test
    // Landscape: the box opens in the middle of the page, which the screen keeps free.
    @Config(qualifiers = "w960dp-h600dp-mdpi")
    fun confirmedTextIsBakedIntoThePageWhereItWasPlaced() {
        openTextEditor()
        type("Hello")
        compose.onNodeWithContentDescription(string(R.string.font_size_plus_two)).performClick()
        compose.settle()
        // font_size_plus_two raises the size by 2, so 26.sp means the editor opened at 24.sp.
        assertEquals(26.sp, tools.activeTextEditorState.value!!.fontSize)
        // The page pixels before anything is baked, kept so the change can be diffed afterwards.
        val blank = pagePixels()
        val width = canvas.canvasState.value.pageBitmap!!.width

        confirm()
        // Confirming closes the editor and leaves exactly one movable text box.
        assertNull(tools.activeTextEditorState.value)
        val placed = tools.movableTextStates.value.single()
        assertEquals("Hello", placed.text)

        // A tap on the placed box bakes it into the page and removes the box.
        compose.onNodeWithTag("movable_text_${placed.id}").performClick()
        // Advancing the test clock by 1 s lets timed work started by the tap finish before settle.
        compose.mainClock.advanceTimeBy(1000)
        compose.settle()
        assertTrue(tools.movableTextStates.value.isEmpty())
        val baked = pagePixels()
        // Indices of every pixel that differs from the blank page.
        val changed = baked.indices.filter { baked[it] != blank[it] }
        assertTrue("the text changed no page pixel", changed.isNotEmpty())
        // On a finite page at scale 1 the page is the viewport: the ink lies inside the box (the page
        // bitmap is twice the page size).
        val right = placed.position.x + placed.width * compose.activity.resources.displayMetrics.density
        // For index i, i % width is the bitmap x; halving it gives page units, so bitmap x 300
        // becomes 150, which must lie between the box's left edge and right.
        assertTrue(changed.all { it % width / 2f >= placed.position.x && it % width / 2f <= right })
        // i / width is the bitmap row; halved, it must lie between the box top and 60 units below
        // it.
        assertTrue(changed.all { it / width / 2f >= placed.position.y && it / width / 2f <= placed.position.y + 60 })
    }

    @Test
    fun lockTurnsAPlacedTextIntoALockedImageLayer() {
        openTextEditor()
        type("Locked")
        confirm()
        val placed = tools.movableTextStates.value.single()
        // The lock handle (no label) sits left of the rotation handle at the box's top right corner.
        val handle = 32f * compose.activity.resources.displayMetrics.density
        val right = placed.position.x + placed.width * compose.activity.resources.displayMetrics.density
        compose.onNodeWithTag("whiteboard_screen").performTouchInput {
            click(Offset(right - handle - handle / 4f, placed.position.y + handle / 2f))
        }
        compose.mainClock.advanceTimeBy(1000)
        compose.settle()
        assertTrue(tools.movableTextStates.value.isEmpty())
        // single() requires that the text became exactly one image layer, and that layer must be
        // locked.
        val layer = tools.lockedImageStates.value.single()
        assertTrue(layer.isLocked)
        // The layer stands where the box stood (whole pixels).
        assertEquals(placed.position.x, layer.position.x, 1f)
        assertEquals(placed.position.y, layer.position.y, 1f)
        // The layer is drawn there (mdpi: dp are pixels): its red ink shows on the screen.
        val view = compose.activity.window.decorView
        // drawn is called on the UI thread, and its bitmap serves as the screen.
        val screen = compose.runOnUiThread { view.drawn() }
        // Counts pixels inside the layer's rectangle that equal Color.RED, using layer coordinates
        // as screen coordinates; any count above zero passes.
        val inked = (0 until layer.width.toInt()).sumOf { dx ->
            (0 until layer.height.toInt()).count { dy ->
                screen.getPixel(layer.position.x.toInt() + dx, layer.position.y.toInt() + dy) == android.graphics.Color.RED
            }
        }
        assertTrue("the locked text is not on screen", inked > 0)
    }

    @Test
    fun onTheInfiniteCanvasTheTextToolOpensItsBoxOnScreen() {
        // No document is created here, so the first document stays current, and the next line
        // requires it to be an infinite canvas.
        compose.onNodeWithText(string(R.string.privacy_policy_agree)).performClick()
        compose.settle()
        assertTrue(whiteboard.currentDocument.value!!.metadata.isInfiniteCanvas)
        // Here the text tool is tapped in the UI, whereas openTextEditor sets it on the view
        // model.
        compose.onAllNodesWithContentDescription(string(R.string.tool_text_desc))[0].performClick()
        compose.settle()
        val box = tools.activeTextEditorState.value!!.position
        val screen = compose.activity.window.decorView
        // The editor's position must fall within the decor view's width and height.
        assertTrue("$box", box.x in 0f..screen.width.toFloat() && box.y in 0f..screen.height.toFloat())
    }

    @Test
    fun confirmedTextIsInTheHistoryAndPickingItFillsTheEditor() {
        openTextEditor()
        type("from history")
        confirm()
        assertEquals(listOf("from history"), historyPreviews())

        // The new editor restores the last draft; clear it, then pick the entry.
        openTextEditor(newDocument = false)
        // Clearing the restored draft makes sure the text that later appears can only come from
        // the history.
        compose.onNodeWithContentDescription(string(R.string.clear_text)).performClick()
        compose.settle()
        assertEquals("", tools.activeTextEditorState.value!!.text)
        compose.onNodeWithContentDescription(string(R.string.text_history)).performClick()
        compose.settle()
        // Combining hasText with hasClickAction picks the clickable history row rather than
        // another node showing the same words.
        compose.onNode(hasText("from history") and hasClickAction()).performClick()
        compose.settle()
        assertEquals("from history", tools.activeTextEditorState.value!!.text)
        // The text field must show the picked text, not only the state.
        compose.onNode(hasSetTextAction()).assert(hasText("from history"))
    }

    @Test
    fun deleteAndClearEmptyTheHistory() {
        // Three entries are saved before the editor opens; newest first they read third, second,
        // first.
        runBlocking {
            val store = TextHistoryStore(compose.activity)
            store.saveIfNew("first")
            store.saveIfNew("second")
            store.saveIfNew("third")
        }
        openTextEditor()
        compose.onNodeWithContentDescription(string(R.string.text_history)).performClick()
        compose.settle()
        // [0] deletes the first row, which is the newest entry, third.
        compose.onAllNodesWithContentDescription(string(R.string.common_delete))[0].performClick()
        compose.settle()
        assertEquals(listOf("second", "first"), historyPreviews())
        compose.onNodeWithText("third").assertDoesNotExist()

        // The clear-all button is the dialog's one button without a label.
        val unlabelled = SemanticsMatcher("no label") {
            // A node matches when it has neither Text nor ContentDescription semantics.
            it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }
        // Limiting the match to clickable nodes inside a dialog leaves out unlabelled controls
        // elsewhere on the screen.
        compose.onNode(hasClickAction() and hasAnyAncestor(isDialog()) and unlabelled).performClick()
        compose.settle()
        assertTrue(historyPreviews().isEmpty())
        // The dialog stays open and shows its empty-history message.
        compose.onNodeWithText(string(R.string.text_history_empty)).assertExists()
    }

    @Test
    fun qrActionAddsAnImageLayerThatDecodesToTheText() {
        openTextEditor()
        // The text mixes ASCII and CJK characters, so the round trip has to keep non-ASCII text
        // intact.
        type("QR 二维码 text")
        // The save-as-image action closes the editor and adds one movable image layer.
        compose.onNodeWithContentDescription(string(R.string.save_text_as_image)).performClick()
        compose.settle()
        assertNull(tools.activeTextEditorState.value)
        val layer = tools.movableImageStates.value.single()
        // The layer's uri must be non-null; it is opened through the content resolver and decoded
        // to a bitmap.
        val bitmap: Bitmap = compose.activity.contentResolver.openInputStream(layer.uri!!)!!.use { BitmapFactory.decodeStream(it) }
        val pixels = bitmap.pixels()
        // ZXing reads the pixel array as luminance, binarizes it and decodes it; decode throws if
        // no code is found, and the decoded text must match exactly.
        val decoded = MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        )
        assertEquals("QR 二维码 text", decoded.text)
    }
}
