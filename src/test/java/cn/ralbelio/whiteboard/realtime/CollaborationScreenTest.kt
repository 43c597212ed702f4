package cn.ralbelio.whiteboard.realtime

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.stubs.assertOnOpaqueDialog
import cn.ralbelio.whiteboard.stubs.drawn
import cn.ralbelio.whiteboard.stubs.waitUntil
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The main screen in a room of the stand-in server: a stroke drawn with touches on the canvas
 * arrives at a second client that joined with the screen's invite, and an image that client locks
 * shows on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No size qualifier: with one, a Dialog holding a text field never gets idle (robolectric#8460).
class CollaborationScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // the port the build's server settings name
    private val server = StubServer(8765)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var guest: CollaborationManager? = null

    @After
    fun stop() {
        guest?.release()
        scope.cancel()
        server.stop()
    }

    /** The screen creates a room from its menu; a second client joins with its invite. */
    private fun joinAsGuest(beforeJoin: (CollaborationManager) -> Unit = {}): CollaborationManager {
        val activity = compose.activity
        val app = activity.application
        compose.onNodeWithText(activity.getString(R.string.privacy_policy_agree)).performClick()

        compose.onNodeWithContentDescription(activity.getString(R.string.export)).performClick()
        compose.onNodeWithText(activity.getString(R.string.collaborate)).performScrollTo().performClick()
        compose.assertOnOpaqueDialog(activity.getString(R.string.collab_create_room))
        compose.onNodeWithText(activity.getString(R.string.collab_create_room)).performClick()
        val copyInvite = hasText(activity.getString(R.string.collab_invite_editable))
        compose.waitUntil(10_000) { compose.onAllNodes(copyInvite).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(copyInvite).performClick()
        val invite = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        compose.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }

        return CollaborationManager(server.context(app)).also { manager ->
            guest = manager
            beforeJoin(manager)
            manager.joinRoom(invite)
            waitUntil("guest connected") { manager.uiState.value.isConnected }
        }
    }

    @Test
    fun aStrokeDrawnOnTheScreenArrivesAtTheGuest() {
        val strokes = CopyOnWriteArrayList<DrawingSyncData>()
        joinAsGuest { manager -> scope.launch { manager.drawingEvents.collect { strokes += it } } }
        compose.onNodeWithTag("whiteboard_screen").performTouchInput {
            swipe(Offset(width * 0.3f, height * 0.35f), Offset(width * 0.7f, height * 0.4f), 300)
        }
        // The commit runs on the main looper, which only turns while the test idles it.
        waitUntil("stroke arrives") { compose.waitForIdle(); strokes.isNotEmpty() }
        assertEquals(DrawingAction.ADD_STROKES, strokes.first().action)
        assertEquals(1, strokes.first().strokes.size)
    }

    @Test
    fun anImageTheGuestLocksShowsOnTheScreen() {
        val guest = joinAsGuest()
        val activity = compose.activity
        // A green no control of the screen shows.
        val green = Color.rgb(18, 171, 52)
        val file = File(activity.cacheDir, "green.png").apply {
            outputStream().use {
                Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(green) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // At the world's centre of the first document, an infinite canvas: on screen.
        val world = ViewModelProvider(activity)[WhiteboardViewModel::class.java].currentPageSize(activity)
        guest.onLocalImageLocked(
            ImageEditorState(uri = Uri.fromFile(file), position = Offset(world.width / 2f, world.height / 2f), width = 120f, height = 80f, aspectRatio = 1.5f)
        )
        val view = activity.window.decorView
        waitUntil("the image shows") {
            compose.waitForIdle()
            val screen = compose.runOnUiThread { view.drawn() }
            (0 until screen.width step 4).any { x -> (0 until screen.height step 4).any { y -> screen.getPixel(x, y) == green } }
        }
    }
}
