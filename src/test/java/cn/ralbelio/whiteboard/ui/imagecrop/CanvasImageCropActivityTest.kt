/*
 * Tests CanvasImageCropActivity under Robolectric. Each UI test writes a solid red PNG into the
 * cache, launches the activity through its createIntent, and clicks tagged controls. It then reads
 * the result code and result intent from the activity's shadow. The last test calls
 * updateCropRectByDrag directly, without any UI.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CanvasImageCropActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every call writes the same cache file, so a later call overwrites the earlier input. The
     * file is returned as a file Uri.
     */
    private fun writeInput(width: Int, height: Int): Uri {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(context.cacheDir, "crop_input.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // PNG is lossless, so the quality value of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun ratioCropIsReturnedAsTheActivityResult() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val input = writeInput(400, 200)
        val target = BackgroundCropTarget("doc", "page", "background_resource_image_x", null, null)
        // setup() drives the activity through create, start and resume, so its Compose content
        // exists before the clicks.
        val controller = Robolectric.buildActivity(
            CanvasImageCropActivity::class.java,
            CanvasImageCropActivity.createIntent(context, input, target, input)
        ).setup()

        // The background (the previous input, here the same image) is cropped.
        compose.onNodeWithTag("image_crop_edit_background").performClick()
        compose.onNodeWithTag("image_crop_ratio_RATIO_1_1").performClick()
        compose.onNodeWithTag("image_crop_confirm").performClick()
        // Confirming may finish the activity asynchronously, so the test polls isFinishing.
        compose.waitUntil(5_000) { controller.get().isFinishing }

        val shadow = shadowOf(controller.get())
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val data = shadow.resultIntent
        assertTrue(data.getBooleanExtra(CanvasImageCropActivity.EXTRA_REPLACE_BACKGROUND, false))
        // Equality means every field of the target came back through the result's extras.
        assertEquals(target, BackgroundCropTarget.from(data))
        assertNotNull(data.data)
        // The result Uri is opened through the content resolver and decoded to measure the
        // output's size.
        val output = context.contentResolver.openInputStream(data.data!!)!!.use { BitmapFactory.decodeStream(it) }
        // 1:1 of a 400x200 image is the centred 200x200 square.
        assertEquals(200, output.width)
        assertEquals(200, output.height)
    }

    @Test
    fun cancelFinishesWithoutAResult() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val controller = Robolectric.buildActivity(
            CanvasImageCropActivity::class.java,
            CanvasImageCropActivity.createIntent(context, writeInput(100, 100))
        ).setup()

        compose.onNodeWithTag("image_crop_cancel").performClick()

        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun cropRectFollowsHandlesAndKeepsTheRatio() {
        // Worked example: the bottom-right handle moves by (-30, 500) on (0, 0, 100, 100). The
        // right edge goes to 70, and the bottom stops at 200, the height passed in.
        val free = updateCropRectByDrag(
            android.graphics.RectF(0f, 0f, 100f, 100f), DragHandle.BOTTOM_RIGHT, -30f, 500f, 200, 200, 64f, null
        )
        assertEquals(android.graphics.RectF(0f, 0f, 70f, 200f), free)
        // With ratio 1 and a 200x120 image, the drag (50, 10) would give 150x110. Instead the
        // result is a 120x120 square, held to the 120 height.
        val square = updateCropRectByDrag(
            android.graphics.RectF(0f, 0f, 100f, 100f), DragHandle.BOTTOM_RIGHT, 50f, 10f, 200, 120, 64f, 1f
        )
        assertEquals(120f, square.width())
        assertEquals(120f, square.height())
    }
}
