/*
 * Calls ResourceBrowserManager directly inside runBlocking against the StubServer's data set. It
 * checks that libraries, series and pages load from the network and then from the cache alone,
 * that trace images download once, and that documents sharing a file name land in separate files.
 * Two tests start a PlainServer whose handler writes each reply, to check ETag handling after an
 * empty body and file naming by URL path. Managers are built on the Context from server.context,
 * so their requests reach the server.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.stubs.PlainServer
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.stubs.reply
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The resource browser's data against the stand-in server's data set: its cache and the free preview.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceStubTest {
    private lateinit var server: StubServer
    private lateinit var context: Context

    @Before
    fun start() {
        server = StubServer()
        context = server.context(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun documentLibraryIsServedFromTheCacheOnTheNextVisit() = runBlocking {
        val manager = ResourceBrowserManager(context)
        val libraries = manager.loadLibraries(ResourcePortalType.EXAM_RESOURCES)
        assertEquals(listOf("Exam papers"), libraries.map { it.title })
        val series = manager.loadSeries(libraries.single())
        val pages = manager.loadPages(series.single())
        // A page's fileUrl is resolved against the server's base URL.
        assertEquals(server.baseUrl + "/documents/sample_paper.pdf", pages.single().fileUrl)

        // The cache now holds the configuration, catalog and manifest under file-safe names.
        val served = server.servedPaths()
        // CACHE_ONLY loads must equal the network results at every level, and the unchanged served
        // paths show that none of them made a request.
        val cachedLibraries = manager.loadLibraries(ResourcePortalType.EXAM_RESOURCES, ResourceRefreshPolicy.CACHE_ONLY)
        assertEquals(libraries, cachedLibraries)
        assertEquals(series, manager.loadSeries(cachedLibraries.single(), ResourceRefreshPolicy.CACHE_ONLY))
        assertEquals(pages, manager.loadPages(series.single(), ResourceRefreshPolicy.CACHE_ONLY))
        assertEquals(served, server.servedPaths())
    }

    @Test
    fun tracePagesDownloadTheirImages() = runBlocking {
        val manager = ResourceBrowserManager(context)
        val library = manager.loadLibraries(ResourcePortalType.LEARN_DRAWING).single()
        val series = manager.loadSeries(library)
        // Series come in the order shapes, animals; series[1] is animals.
        assertEquals(listOf("shapes", "animals"), series.map { it.id })
        val pages = manager.loadPages(series[1])
        // A Pro series shows its first free_preview_page_count pages free.
        assertEquals(listOf(false, true), pages.map { it.isPro })
        // The first download fetches the image; the second returns it without any request, as the
        // unchanged served paths show.
        assertNotNull(manager.downloadImage(pages.first()))
        val served = server.servedPaths()
        assertNotNull(manager.downloadImage(pages.first()))
        assertEquals(served, server.servedPaths())
    }

    @Test
    fun aBlankAnswerLeavesNoValidatorThatKeepsTheManifestAway() = runBlocking {
        // requests counts every exchange this handler answers, in order.
        var requests = 0
        val plain = PlainServer { exchange ->
            requests++
            when {
                // A request carrying If-None-Match v1 gets 304; the first request gets an empty
                // 200 with ETag v1; any later one without the header gets a manifest with a single
                // page.
                exchange.requestHeaders.getFirst("If-None-Match") == "v1" -> exchange.reply(304, "")
                requests == 1 -> exchange.reply(200, "", "ETag" to "v1")
                else -> exchange.reply(200, """{"pages":[{"id":"circle","image_path":"circle.png"}]}""", "ETag" to "v1")
            }
        }
        // A real series is taken from the StubServer, and each load uses a fresh
        // ResourceBrowserManager, so only state kept outside one instance links the calls.
        val series = ResourceBrowserManager(context).loadSeries(ResourceBrowserManager(context).loadLibraries(ResourcePortalType.LEARN_DRAWING).single())[0]
        // The copy points the manifest at moved.json in the PlainServer's base URL.
        val moved = series.copy(manifestName = "moved.json", library = series.library.copy(baseUrl = plain.baseUrl))
        // The empty body yields no pages; had its ETag been stored, the next request would send
        // If-None-Match v1, get 304 and never receive the manifest.
        assertEquals(emptyList<ResourcePage>(), ResourceBrowserManager(context).loadPages(moved))
        // The next visit asks again and gets the manifest.
        assertEquals(listOf("circle"), ResourceBrowserManager(context).loadPages(moved).map { it.id })
        plain.stop()
    }

    @Test
    fun documentsOfOneFileNameFromTwoAddressesAreKeptApart() = runBlocking {
        // The handler echoes the request path as the body, so each downloaded file's text names
        // the URL it came from.
        val plain = PlainServer { exchange -> exchange.reply(200, exchange.requestURI.path) }
        val manager = ResourceBrowserManager(context)
        val library = manager.loadLibraries(ResourcePortalType.EXAM_RESOURCES).single()
        val page = manager.loadPages(manager.loadSeries(library).single()).single()
        // Both URLs end in paper.pdf; their differing contents show the two downloads went to
        // separate files.
        val maths = manager.downloadDocument(page.copy(fileUrl = plain.baseUrl + "/maths/paper.pdf"))
        val physics = manager.downloadDocument(page.copy(id = "physics", fileUrl = plain.baseUrl + "/physics/paper.pdf"))
        assertEquals("/maths/paper.pdf", maths.file.readText())
        assertEquals("/physics/paper.pdf", physics.file.readText())
        plain.stop()
    }
}
