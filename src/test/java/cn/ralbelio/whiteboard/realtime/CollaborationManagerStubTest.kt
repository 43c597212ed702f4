/*
 * Connects a host and several guests to one room through a local server. Each CollaborationManager
 * is built on server.context(base) and is recorded, so that after the test it can be released
 * before the collectors' scope is cancelled and the server stops. The single test runs in order,
 * and each step depends on the ones before it. First the host creates the room and an editor
 * joins; then a stroke and a locked image travel from host to guest. A late joiner then receives
 * the history, a view-only viewer's stroke never reaches the host, and finally a disconnect lowers
 * the online count.
 */
package cn.ralbelio.whiteboard.realtime

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.stubs.waitUntil
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Two and more clients in one room through the stand-in server (stubs/server.py).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollaborationManagerStubTest {
    private lateinit var server: StubServer
    /**
     * SupervisorJob keeps one failing collector from cancelling the others. IO keeps collection
     * off the main looper that Robolectric runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val managers = mutableListOf<CollaborationManager>()

    @Before
    fun startServer() {
        server = StubServer()
    }

    @After
    fun stop() {
        // Managers are released before the server stops, so their connections close while the
        // server is still up.
        managers.forEach { it.release() }
        scope.cancel()
        server.stop()
    }

    private fun manager(): CollaborationManager {
        val base = ApplicationProvider.getApplicationContext<Context>()
        // Recorded here so that stop() releases every manager a test creates, including ones
        // created mid-test.
        return CollaborationManager(server.context(base)).also { managers += it }
    }

    @Test
    fun strokesImagesRolesAndLeavingGoThroughTheRoom() {
        val host = manager()
        // The host's own role is checked below; the empty list gives the room no initial content.
        host.createRoom("room-a1b2", emptyList())
        waitUntil("host connected") { host.uiState.value.isConnected }
        assertEquals(CollabRole.HOST, host.uiState.value.role)

        val guest = manager()
        // These lists are written from IO collectors and read by the polling thread, so a
        // copy-on-write list avoids concurrent modification.
        val guestStrokes = CopyOnWriteArrayList<DrawingSyncData>()
        val guestImages = CopyOnWriteArrayList<CollaborationImageEvent>()
        // Collection starts before the guest joins, so the lists see events from its first
        // connection.
        scope.launch { guest.drawingEvents.collect { guestStrokes += it } }
        scope.launch { guest.imageEvents.collect { guestImages += it } }
        guest.joinRoom(host.uiState.value.inviteEditable!!)
        waitUntil("guest connected") { guest.uiState.value.isConnected }
        assertEquals(CollabRole.EDITOR, guest.uiState.value.role)
        // Both sides must agree on the count before drawing, so the stroke is sent only once the
        // guest is in the room.
        waitUntil("two online") { host.uiState.value.onlineUsers == 2 && guest.uiState.value.onlineUsers == 2 }

        // A stroke drawn on the host arrives at the guest.
        host.onLocalStrokesAdded(
            listOf(LocalStrokeSnapshot(listOf(Offset(1f, 2f), Offset(30f, 40f)), Color.Red, 6f, 12.5)),
        )
        waitUntil("stroke arrives") { guestStrokes.isNotEmpty() }
        // single() also checks that the first batch carried exactly one stroke.
        val stroke = guestStrokes.first().strokes.single().toLocalStrokeSnapshot()
        assertEquals(DrawingAction.ADD_STROKES, guestStrokes.first().action)
        assertEquals(listOf(Offset(1f, 2f), Offset(30f, 40f)), stroke.points)
        assertEquals(6f, stroke.strokeWidth)

        // An image locked on the host arrives at the guest through the object store.
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The 300 bytes are not a real image, and the assertion compares them exactly, so the file
        // must travel byte for byte.
        val bytes = ByteArray(300) { it.toByte() }
        val source = File(context.cacheDir, "locked.png").apply { writeBytes(bytes) }
        host.onLocalImageLocked(ImageEditorState(id = "img-1", uri = Uri.fromFile(source), position = Offset(10f, 20f)))
        waitUntil("image arrives") { guestImages.isNotEmpty() }
        val upsert = guestImages.first() as CollaborationImageEvent.Upsert
        assertEquals("img-1", upsert.state.id)
        assertEquals(Offset(10f, 20f), upsert.state.position)
        assertTrue(upsert.state.isLocked)
        // The guest's Uri points to a local file copy, which is read back here and compared with
        // the source.
        assertArrayEquals(bytes, File(upsert.state.uri.path!!).readBytes())

        // A late joiner gets the history from the peers.
        val late = manager()
        val lateStrokes = CopyOnWriteArrayList<DrawingSyncData>()
        val lateImages = CopyOnWriteArrayList<CollaborationImageEvent>()
        scope.launch { late.drawingEvents.collect { lateStrokes += it } }
        scope.launch { late.imageEvents.collect { lateImages += it } }
        late.joinRoom(host.uiState.value.inviteEditable!!)
        // The late joiner must see exactly one stroke across all its batches, with the image
        // arriving as a Replace rather than an Upsert.
        waitUntil("late joiner gets the stroke and the image") {
            lateStrokes.flatMap { it.strokes }.size == 1 && lateImages.any { it is CollaborationImageEvent.Replace }
        }

        // A view-only invite can't draw.
        val hostStrokes = CopyOnWriteArrayList<DrawingSyncData>()
        // The host collector starts only now, so hostStrokes sees only events sent after this
        // point, such as the viewer's stroke.
        scope.launch { host.drawingEvents.collect { hostStrokes += it } }
        val viewer = manager()
        viewer.joinRoom(host.uiState.value.inviteViewOnly!!)
        waitUntil("viewer connected") { viewer.uiState.value.isConnected }
        assertEquals(CollabRole.VIEWER, viewer.uiState.value.role)
        viewer.onLocalStrokesAdded(listOf(LocalStrokeSnapshot(listOf(Offset(5f, 5f)), Color.Blue, 2f, 99.0)))
        // The absence of an event cannot be polled for, so the test waits a fixed second before
        // checking that nothing arrived.
        Thread.sleep(1_000)
        assertTrue(hostStrokes.isEmpty())

        // Disconnecting leaves the room.
        waitUntil("four online") { host.uiState.value.onlineUsers == 4 }
        guest.disconnect()
        // The state is already DISCONNECTED when disconnect() returns, with no wait.
        assertEquals(CollaborationConnectionState.DISCONNECTED, guest.uiState.value.connectionState)
        // The host's count drops by one once the guest's departure reaches it.
        waitUntil("three online") { host.uiState.value.onlineUsers == 3 }
    }
}
