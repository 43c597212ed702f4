/*
 * Composes ResourceBrowserScreen with a ResourceBrowserViewModel built on the StubServer's Context
 * and follows a single pick through it: the learn-drawing portal, then the Shapes series, then the
 * Circle page and its use-image action. onImageSelected collects each bitmap together with its
 * portal, and the test turns the main looper until one arrives, then checks that it came from
 * LEARN_DRAWING.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.hostActivityRule
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.stubs.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The resource browser composable against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceBrowserScreenStubTest {
    @get:Rule(order = 0)
    val hostActivity = hostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer()
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun aTracePagePickedInTheBrowserComesBackAsABitmap() {
        val context = server.context(ApplicationProvider.getApplicationContext())
        // Collects every selection with its portal; the middle argument of the callback is
        // ignored.
        val picked = mutableListOf<Pair<Bitmap, ResourcePortalType>>()
        compose.setContent {
            ResourceBrowserScreen(
                onDismiss = {},
                onImageSelected = { bitmap, _, portal -> picked += bitmap to portal },
                onDocumentSelected = { _, _ -> },
                viewModel = ResourceBrowserViewModel(context),
            )
        }
        compose.onNodeWithText(context.getString(R.string.resource_portal_learn_drawing)).performClick()
        // The series and page lists come from the server, so each step waits up to 10 s for its
        // text to appear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Shapes").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Shapes").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Circle").fetchSemanticsNodes().isNotEmpty() }
        // [0] presses the use-image action of the first page listed.
        compose.onAllNodesWithText(context.getString(R.string.resource_use_image))[0].performClick()
        // The download resumes on the main looper, which the test idles while it waits.
        waitUntil("image picked") {
            // idle runs every task queued on the main looper now, which lets the download's
            // continuation call onImageSelected.
            shadowOf(Looper.getMainLooper()).idle()
            picked.isNotEmpty()
        }
        // single() also fails if the pick was reported more than once.
        assertEquals(ResourcePortalType.LEARN_DRAWING, picked.single().second)
    }
}
