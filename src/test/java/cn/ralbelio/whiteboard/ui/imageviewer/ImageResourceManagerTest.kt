/*
 * Checks that ImageResourceManager still shows the last good list when a forced refresh returns a
 * body that is not JSON. A local PlainServer replies with whatever body holds at the time of each
 * request. A StubContext maps R.string.resource_url to the server's base URL, so the manager
 * fetches from that server.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.PlainServer
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.stubs.reply
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageResourceManagerTest {
    @Test
    fun aRefreshThatIsNotJsonShowsTheSavedCopy() = runBlocking {
        var body = """[{"id": 1, "name": "emoji_smile.png", "subgroup": "Faces", "maingroup": "Smileys"}]"""
        val plain = PlainServer { exchange -> exchange.reply(200, body) }
        val context = StubServer.StubContext(ApplicationProvider.getApplicationContext(), mapOf(R.string.resource_url to plain.baseUrl))
        val manager = ImageResourceManager(context, ImageDataConverter())
        assertEquals(listOf("emoji_smile.png"), manager.getImageItems(SourceType.EMOJI, forceRefresh = true).map { it.name })

        body = "<html>Service unavailable</html>"
        // This refresh receives HTML, yet the same single item comes back.
        assertEquals(listOf("emoji_smile.png"), manager.getImageItems(SourceType.EMOJI, forceRefresh = true).map { it.name })
        plain.stop()
    }
}
