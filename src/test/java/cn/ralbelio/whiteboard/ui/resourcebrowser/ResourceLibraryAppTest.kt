/*
 * Drives MainActivity in a 900x600dp window with PdfRenderer shadowed, running the sticker library
 * and the resource browser against a StubServer on port 8765. Each test first accepts the privacy
 * dialog, then opens a tool from the shortcut bar or from the tool list. Results are read from
 * ToolsViewModel and WhiteboardViewModel, which are taken from the activity's ViewModelProvider.
 * waitFor polls for up to 10 s while turning the main looper, because downloads finish there. The
 * cache test compares the server's served paths before and after a second visit.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import androidx.compose.ui.test.hasTestTag
import cn.ralbelio.whiteboard.stubs.forgetFileProviderRoots
import org.junit.Before
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.ShadowPdfRenderer
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The image library and the resource browser through the app, opened from their tools, against
 * the stand-in on the port the app's settings name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w900dp-h600dp",
    shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class]
)
class ResourceLibraryAppTest {
    // Up before the activity starts.
    private val server = StubServer(8765)

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun forgetRoots() = forgetFileProviderRoots()

    @After
    fun stop() = server.stop()

    /**
     * These are getters, not fields, so each read asks the current activity's provider, which
     * returns the same instances for the life of that activity.
     */
    private val provider get() = ViewModelProvider(compose.activity)
    private val tools get() = provider[ToolsViewModel::class.java]
    private val whiteboard get() = provider[WhiteboardViewModel::class.java]

    private fun string(id: Int) = compose.activity.getString(id)

    /** Turns the main looper (downloads resume on it) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 10 s from now; once it passes, check throws IllegalStateException with
        // the label given in what.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            // Each round runs the queued main-looper work, lets Compose settle, then sleeps 20 ms
            // so that work on other threads can move on.
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String) =
        waitFor(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openWhiteboard() {
        // No preferences are seeded here, so the privacy dialog shows at launch and agreeing to it
        // opens the whiteboard.
        compose.onNodeWithText(string(R.string.privacy_policy_agree)).performClick()
        compose.waitForIdle()
    }

    private fun openStickers() {
        compose.onAllNodesWithContentDescription(string(R.string.tool_sticker_desc))[0].performClick()
        // The Smileys group title appearing marks the sticker library as loaded.
        waitForText("Smileys")
    }

    @Test
    fun emojiLibraryListsItsGroupsAndAPickedEmojiBecomesAnImageLayer() {
        openWhiteboard()
        openStickers()
        compose.onNodeWithText("Animals").assertExists()
        compose.onNodeWithText("Faces").assertExists()
        compose.onNodeWithText("Hands").assertExists()
        // Each tile is described by its file name and appears only once its image has downloaded.
        waitFor("emoji tile") {
            compose.onAllNodesWithContentDescription("emoji_smile.png").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("emoji_smile.png").performClick()
        // A picked emoji adds exactly one movable image layer and closes the image browser.
        waitFor("image layer") { tools.movableImageStates.value.size == 1 }
        assertTrue(!tools.imageBrowserState.value.isVisible)
        // The first document is an infinite canvas: the layer lands inside the 900x600 viewport.
        val layer = tools.movableImageStates.value.single()
        // The layer's whole rectangle must fit within the 900x600 window; the message prints the
        // layer if it does not.
        assertTrue("$layer", layer.position.x >= 0f && layer.position.x + layer.width <= 900f)
        assertTrue("$layer", layer.position.y >= 0f && layer.position.y + layer.height <= 600f)
    }

    @Test
    fun resourceBrowserDocumentImportsAsADocumentWithItsPageCount() {
        openWhiteboard()
        // The all-tools entry is reached by the same content description used in
        // ProMainScreenTest.
        compose.onAllNodesWithContentDescription(string(R.string.toast_image_edit_instructions))[0].performClick()
        compose.waitForIdle()
        // The ResourceBrowser row may not be composed yet, so the list is scrolled to its tag
        // before the click.
        compose.onNodeWithTag("tool_list_content").performScrollToNode(hasTestTag("tool_${ToolType.ResourceBrowser.name}"))
        compose.onNodeWithTag("tool_${ToolType.ResourceBrowser.name}").performClick()
        waitForText(string(R.string.resource_portal_exam_resources))
        compose.onNodeWithText(string(R.string.resource_portal_exam_resources)).performClick()
        waitForText("Mathematics sample")
        compose.onNodeWithText("Mathematics sample").performClick()
        waitForText("Sample paper")
        compose.onNodeWithText(string(R.string.read)).performClick()
        // The import asks first.
        waitForText("导入")
        compose.onNodeWithText("导入").performClick()
        // The title is checked because the import replaces the current document with "Sample
        // paper".
        waitFor("imported document") { whiteboard.currentDocument.value?.metadata?.title == "Sample paper" }
        assertEquals(2, whiteboard.pages.value.size)
        // The resource browser has been closed by the time the import completes.
        assertTrue(!tools.showResourceBrowser.value)
    }

    @Test
    fun aSecondVisitIsServedFromTheCache() {
        openWhiteboard()
        openStickers()
        // Shown means downloaded and cached.
        waitFor("images shown") {
            // All five tiles must show before the snapshot, otherwise a tile still downloading
            // would add a path later.
            listOf("smile", "laugh", "wink", "thumbs_up", "wave").all {
                compose.onAllNodesWithContentDescription("emoji_$it.png").fetchSemanticsNodes().isNotEmpty()
            }
        }
        // Snapshot of every path the server has served during the first visit.
        val served = server.servedPaths()
        // The browser is hidden through the view model rather than by a tap.
        tools.hideImageBrowser()
        compose.waitForIdle()

        openStickers()
        waitFor("emoji tile") {
            compose.onAllNodesWithContentDescription("emoji_smile.png").fetchSemanticsNodes().isNotEmpty()
        }
        // An unchanged list means the second visit made no request, so every tile came from the
        // cache.
        assertEquals(served, server.servedPaths())
    }
}
