/*
 * Checks that a moved object is hit-tested at its new bounds. One text object is added, selected
 * by a tap and moved 100 units right, then tapped at its old place and at its new one.
 */
package cn.ralbelio.whiteboard.ui.objects

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InteractiveObjectsViewModelTest {
    @Test
    fun aMovedObjectIsTappedAtItsNewPlace() {
        val objects = InteractiveObjectsViewModel()
        val text = InteractiveObject.Text(position = Offset(10f, 10f), text = "a", bounds = Rect(10f, 10f, 60f, 30f))
        objects.addObject(text)
        objects.handleTap(Offset(20f, 20f))
        objects.moveSelectedObject(Offset(100f, 0f))

        // The point (20,20) lies outside the bounds once they are shifted to Rect(110,10,160,30),
        // so this tap clears the selection, while (120,20) lies inside them and selects the object
        // again.
        objects.handleTap(Offset(20f, 20f))
        assertNull(objects.selectedObjectId.value)
        objects.handleTap(Offset(120f, 20f))
        assertEquals(text.id, objects.selectedObjectId.value)
    }
}
