package cn.ralbelio.whiteboard.ui.tools

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.hilt.navigation.compose.hiltViewModel
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The shortcut bar as the user taps it: a tool picked in the all-tools list becomes the current
 * tool, and a shortcut chosen in the shortcut dialog is still there after a restart.
 */
@RunWith(RobolectricTestRunner::class)
class ShortcutbarUiTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private object NoImageSource : ImageSelectionCallback {
        override fun launchCamera() {}
        override fun launchGallery() {}
        override fun launchBackgroundScanner() {}
        override fun applyBackgroundTemplate(bitmap: Bitmap) {}
        override fun launchImageEditKit(inputUri: Uri?) {}
        override fun setImageProcessMode(isBackground: Boolean) {}
    }

    @Test
    fun pickToolFromListAndChooseShortcutThatStaysAfterRestart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tools = ToolsViewModel()
        tools.initPersistenceManager(activity)
        assertFalse(ToolType.Cone in tools.toolListsState.value.customTools)
        activity.setContent {
            val whiteboardViewModel: WhiteboardViewModel = hiltViewModel()
            val proViewModel: ProViewModel = hiltViewModel()
            Shortcutbar(tools, whiteboardViewModel, proViewModel, Modifier, activity, NoImageSource) {}
        }
        val syntheticEntry = activity.getString(R.string.toast_image_edit_instructions)

        // "More": the all-tools list; picking the rectangle makes it the current tool.
        compose.onAllNodesWithContentDescription(syntheticEntry)[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("tool_list_content")
            .performScrollToNode(hasTestTag("tool_${ToolType.Rectangle.name}"))
        compose.onNodeWithTag("tool_${ToolType.Rectangle.name}").performClick()
        compose.waitForIdle()
        assertEquals(ToolType.Rectangle, tools.toolConfig.value.primaryTool)

        // "Add": the shortcut dialog; choosing the cone adds it to the bar's tools.
        compose.onAllNodesWithContentDescription(syntheticEntry)[1].performClick()
        compose.waitForIdle()
        val cone = activity.getString(R.string.tool_cone_desc)
        // The outermost scrollable is the dialog's list of categories.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasContentDescription(cone))
        compose.onNodeWithContentDescription(cone).performClick()
        compose.waitForIdle()
        assertTrue(ToolType.Cone in tools.toolListsState.value.customTools)

        // A new view model reads the saved shortcuts back, as after a restart.
        val restarted = ToolsViewModel()
        restarted.initPersistenceManager(activity)
        assertTrue(ToolType.Cone in restarted.toolListsState.value.customTools)
    }
}
