package cn.ralbelio.whiteboard.ui.resourcebrowser

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.stubs.ShadowPdfRenderer
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.ui.imageviewer.ImageDataConverter
import cn.ralbelio.whiteboard.ui.imageviewer.ImageResourceManager
import cn.ralbelio.whiteboard.ui.imageviewer.SourceType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The image library and the resource browser against the stand-in server's data set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class]
)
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
    fun emojiLibraryListsItsGroupsAndIsCachedOnTheSecondVisit() = runBlocking {
        val converter = ImageDataConverter()
        val manager = ImageResourceManager(context, converter)
        val items = manager.getImageItems(SourceType.EMOJI)
        val groups = converter.groupItems(items)
        assertEquals(listOf("Smileys", "Animals"), groups.map { it.mainGroup })
        assertEquals(listOf("Faces", "Hands"), groups.first().subGroups.keys.toList())
        assertTrue(items.first().imageUrl.startsWith(server.baseUrl + "/"))
        assertNotNull(manager.loadImage(items.first()))

        val served = server.servedPaths()
        val again = ImageResourceManager(context, converter)
        assertEquals(items, again.getImageItems(SourceType.EMOJI))
        assertNotNull(again.loadImage(items.first()))
        assertEquals(served, server.servedPaths())
    }

    @Test
    fun documentLibraryDownloadsTheDocumentAndTheCacheServesTheNextVisit() = runBlocking {
        val manager = ResourceBrowserManager(context)
        val libraries = manager.loadLibraries(ResourcePortalType.EXAM_RESOURCES)
        assertEquals(listOf("Exam papers"), libraries.map { it.title })
        val series = manager.loadSeries(libraries.single())
        val pages = manager.loadPages(series.single())
        val page = pages.single()
        assertEquals(server.baseUrl + "/documents/sample_paper.pdf", page.fileUrl)

        val document = manager.downloadDocument(page)
        assertTrue(document.file.length() > 0)
        assertEquals("sample_paper.pdf", document.file.name)
        assertEquals(2, document.pageCount)
        assertEquals("resource-browser:${libraries.single().id}:math_sample:paper1", document.sourceKey)

        // The cache now holds the configuration, catalog and manifest under file-safe names.
        val served = server.servedPaths()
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
        assertEquals(listOf("shapes", "animals"), series.map { it.id })
        val pages = manager.loadPages(series[1])
        // A Pro series shows its first free_preview_page_count pages free.
        assertEquals(listOf(false, true), pages.map { it.isPro })
        assertNotNull(manager.downloadImage(pages.first()))
        val served = server.servedPaths()
        assertNotNull(manager.downloadImage(pages.first()))
        assertEquals(served, server.servedPaths())
    }
}
