/*
 * Tests the canvas side of collaboration with native graphics, using the plain Application instead
 * of the manifest's. In the first test, remote drawing data applied to a CanvasViewModel paints
 * into its page bitmap, and a clear action empties that bitmap again. In the second test, a local
 * StrokePath becomes a snapshot whose points sample the path and keep its width and timestamp.
 */
package cn.ralbelio.whiteboard.realtime

import android.app.Application
import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.canvas.DrawOperation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A peer's stroke lands on this canvas's page bitmap; a local pen path becomes the points sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollaborationCanvasSyncTest {

    @Test
    fun remoteStrokeIsDrawnAndClearClears() = runBlocking {
        val canvas = CanvasViewModel()
        // The persistence manager and page size are set before any remote drawing, so a page
        // bitmap exists to draw into.
        canvas.initPersistenceManager(ApplicationProvider.getApplicationContext<Context>())
        canvas.setCurrentPageSize(Size(50f, 50f))
        // The points run from x 10 to 90, past the 50-wide page; the checks below only look inside
        // the page.
        val stroke = LocalStrokeSnapshot(listOf(Offset(10f, 20f), Offset(90f, 20f)), Color.Red, 6f, 1.0).toPayload()

        canvas.applyRemoteDrawing(DrawingSyncData(DrawingAction.ADD_STROKES, listOf(stroke), 1.0, "peer"))
        // The page bitmap is twice the page size: page (25, 20) is bitmap (50, 40).
        val drawn = canvas.canvasState.value.pageBitmap!!
        assertEquals(AndroidColor.RED, drawn.getPixel(50, 40))
        // Bitmap row 60 is page y 30, which is 10 page units from the line at y 20, more than half
        // the width of 6, so it stays transparent.
        assertEquals(0, drawn.getPixel(50, 60))

        // The clear carries timestamp 2.0, which is later than the stroke's 1.0.
        canvas.applyRemoteDrawing(DrawingSyncData(DrawingAction.CLEAR_STROKES, emptyList(), 2.0, "peer"))
        // The pixel that was red before is transparent again after the clear.
        assertEquals(0, canvas.canvasState.value.pageBitmap!!.getPixel(50, 40))
    }

    @Test
    fun localPenPathIsSampledIntoPoints() {
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(40f, 0f)
        }
        // The timestamp 5.0 passes through to the snapshot unchanged; the path is a single segment
        // 40 units long.
        val snapshot = DrawOperation.StrokePath(path, Color.Blue, 3f, false, Offset.Zero).toLocalStrokeSnapshot(5.0)
        assertEquals(Offset(0f, 0f), snapshot.points.first())
        assertEquals(40f, snapshot.points.last().x, 0.01f)
        // At least 10 points along 40 units means the segment is sampled no more sparsely than
        // about every 4 units.
        assertTrue(snapshot.points.size >= 10)
        assertEquals(3f, snapshot.strokeWidth)
        assertEquals(5.0, snapshot.creationTimestampSeconds, 0.0)
    }
}
