/*
 * Checks that the dialog holding a text is drawn opaque: it draws the dialog's whole window into a
 * bitmap, cuts out the dialog's bounds and counts the pixels whose alpha is full.
 */
package cn.ralbelio.whiteboard.stubs

import android.graphics.Bitmap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.junit.Assert.assertTrue

/** The text stands in a dialog window of its own, drawn on an opaque surface. */
fun ComposeTestRule.assertOnOpaqueDialog(text: String) {
    val node = onNode(isDialog() and hasAnyDescendant(hasText(text))).fetchSemanticsNode()
    val bounds = node.boundsInWindow
    val window = (node.root as ViewRootForTest).view.rootView.drawn()
    val pixels = Bitmap.createBitmap(window, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt()).pixels()
    // The top 8 bits of an ARGB int are its alpha. More than 90% must be opaque, with integer
    // division: for 1000 pixels the count must exceed 900.
    val opaque = pixels.count { it ushr 24 == 0xFF }
    assertTrue("$opaque of ${pixels.size} pixels opaque", opaque > pixels.size * 9 / 10)
}
