package cn.ralbelio.whiteboard.ui.imageeditor

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageEditorUiTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun editorRotatesFlipsAndCancels() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val file = File(activity.cacheDir, "editor_input.png")
        file.outputStream().use {
            Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val tools = ToolsViewModel()
        tools.imageEditorManager.addImage(ImageEditorState(uri = Uri.fromFile(file), width = 240f, height = 120f, aspectRatio = 2f))
        val id = tools.movableImageStates.value.single().id
        tools.imageEditorManager.editExistingImage(id)
        activity.setContent { ImageEditor(tools) }

        compose.onNodeWithContentDescription(activity.getString(R.string.rotate)).performClick()
        compose.waitForIdle()
        assertEquals(90f, tools.getMovableImageState(id)!!.rotation)
        compose.onNodeWithContentDescription(activity.getString(R.string.flip)).performClick()
        compose.waitForIdle()
        assertTrue(tools.getMovableImageState(id)!!.flipX)
        compose.onNodeWithContentDescription(activity.getString(R.string.cancel)).performClick()
        compose.waitForIdle()
        assertNull(tools.activeImageEditorState.value)
    }
}
