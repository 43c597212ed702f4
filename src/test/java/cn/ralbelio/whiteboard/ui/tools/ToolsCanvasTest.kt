/*
 * Checks without any UI that what ToolsViewModel holds is what CanvasViewModel draws with. As the
 * toolbars do, the test copies colour and width across by hand. It then starts and updates a draw
 * operation and inspects the element in progress. The tool and the polygon sides are not copied;
 * they reach the canvas only through the toolConfig passed to startDrawOperation.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.canvas.DrawOperation
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The tool, colour, width and polygon sides chosen through ToolsViewModel shape the next stroke of
 * the canvas, as the toolbars hand them on (setCurrentTool, setQuickColor/setColor,
 * setQuickStrokeWidth/setStrokeWidth, withNumberofSide).
 */
@RunWith(RobolectricTestRunner::class)
class ToolsCanvasTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pickedToolColourAndWidthShapeTheNextStroke() {
        val tools = ToolsViewModel()
        val canvas = CanvasViewModel()
        // Both view models are given the same 800 by 600 page.
        canvas.setCurrentPageSize(Size(800f, 600f))

        tools.setCurrentTool(context, Size(800f, 600f), ToolType.Rectangle)
        tools.setQuickColor(0, Color(0xFF00AA00), context)
        // The canvas keeps its own colour; it only sees the quick colour once the test passes
        // getCurrentColor on.
        canvas.setColor(tools.getCurrentColor())
        tools.setQuickStrokeWidth(2, 12f, context)
        canvas.setStrokeWidth(tools.getCurrentWidth())

        canvas.startDrawOperation(Offset(10f, 10f), tools.toolConfig.value)
        canvas.updateDrawOperation(Offset(110f, 60f))
        val rect = canvas.canvasState.value.currentDrawingElement
        assertTrue("got $rect", rect is DrawOperation.Rectangle)
        rect as DrawOperation.Rectangle
        assertEquals(Color(0xFF00AA00), rect.color)
        assertEquals(12f, rect.strokeWidth)
        // The drag from (10, 10) to (110, 60) gives a width of 110 − 10 = 100 and a height of 60 −
        // 10 = 50.
        assertEquals(Size(100f, 50f), rect.size)
        // Clears the unfinished rectangle before the polygon stroke begins.
        canvas.cancelCurrentDrawOperation()

        tools.setCurrentTool(context, Size(800f, 600f), ToolType.RegularPolygon)
        // The sides are set after the tool is picked and before the stroke starts, so the
        // toolConfig read at the next start carries 7.
        tools.withNumberofSide(7)
        canvas.startDrawOperation(Offset(200f, 200f), tools.toolConfig.value)
        canvas.updateDrawOperation(Offset(260f, 200f))
        val polygon = canvas.canvasState.value.currentDrawingElement
        assertTrue("got $polygon", polygon is DrawOperation.RegularPolygon)
        assertEquals(7, (polygon as DrawOperation.RegularPolygon).numberOfSides)
    }
}
