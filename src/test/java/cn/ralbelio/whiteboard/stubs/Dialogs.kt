package cn.ralbelio.whiteboard.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.junit.Assert.assertTrue

/** The text stands in a dialog window of its own, drawn on an opaque surface. */
fun ComposeTestRule.assertOnOpaqueDialog(text: String) {
    val node = onNode(isDialog() and hasAnyDescendant(hasText(text))).fetchSemanticsNode()
    val window = (node.root as ViewRootForTest).view.rootView
    val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
    window.draw(Canvas(image))
    val bounds = node.boundsInWindow
    val pixels = IntArray(bounds.width.toInt() * bounds.height.toInt())
    image.getPixels(pixels, 0, bounds.width.toInt(), bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
    val opaque = pixels.count { it ushr 24 == 0xFF }
    assertTrue("$opaque of ${pixels.size} pixels opaque", opaque > pixels.size * 9 / 10)
}
