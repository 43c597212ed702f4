package cn.ralbelio.whiteboard.data

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import cn.ralbelio.whiteboard.data.file.DocumentManagerImpl
import cn.ralbelio.whiteboard.data.local.database.WhiteboardDatabase
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.stubs.ShadowPdfRenderer
import cn.ralbelio.whiteboard.ui.whiteboard.PdfImportConfirmationChoice
import cn.ralbelio.whiteboard.ui.whiteboard.PdfImportResult
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.util.PdfResourceManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Documents, pages, PDF import and bookmarks through WhiteboardViewModel over the real Room
 * database and document files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class DocumentsDataTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val db = WhiteboardDatabase.getDatabase(context, scope)

    // The database is a process-wide singleton; each test starts from a new one.
    @After
    fun closeDatabase() {
        db.close()
        ReflectionHelpers.setStaticField(WhiteboardDatabase::class.java, "INSTANCE", null)
    }

    private fun start(): WhiteboardViewModel {
        val vm = WhiteboardViewModel(WhiteboardRepository(DocumentManagerImpl(context, db, scope), context))
        idleUntil("initial document") { vm._latestDocument != null }
        return vm
    }

    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timeout: $what")
            Thread.sleep(20)
        }
    }

    private fun newDocument(vm: WhiteboardViewModel, title: String, infinite: Boolean): String {
        runBlocking { assertTrue(vm.createNewDocumentAwait(title, infinite, context)) }
        idleUntil("$title current") { vm._latestDocument?.metadata?.title == title }
        return vm._latestDocument!!.id
    }

    // A PDF with the given number of empty pages, written by hand.
    private fun writePdf(file: File, pages: Int) {
        val objects = mutableListOf<String>()
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        objects += "<< /Type /Pages /Kids [" + (0 until pages).joinToString(" ") { "${3 + it} 0 R" } + "] /Count $pages >>"
        repeat(pages) { objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>" }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = mutableListOf<Int>()
        objects.forEachIndexed { i, body ->
            offsets += out.length
            out.append("${i + 1} 0 obj\n$body\nendobj\n")
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        file.writeText(out.toString(), Charsets.ISO_8859_1)
    }

    @Test
    fun documentsAreCreatedSwitchedRenamedAndDeleted() {
        val vm = start()
        val a = newDocument(vm, "A", false)
        val b = newDocument(vm, "B", false)

        runBlocking { assertTrue(vm.loadDocumentAwait(a, context)) }
        idleUntil("A open") { vm._latestDocument?.id == a }

        // As the files dialog does: list the documents, then rename one.
        vm.loadInitialFilesPage()
        idleUntil("files listed") { vm.files.value.map { it.id }.containsAll(listOf(a, b)) }
        vm.renameDocument(b, "B2")
        idleUntil("B renamed in the files list") { vm.files.value.any { it.id == b && it.name == "B2" } }

        vm.deleteFiles(listOf(b))
        idleUntil("B gone from the files list, A kept") { vm.files.value.map { it.id }.let { a in it && b !in it } }
    }

    @Test
    fun pagesAreAddedAndDeletedKeepingOne() {
        val vm = start()
        newDocument(vm, "P", false)
        vm.insertPageAfterCurrent(context)
        idleUntil("2 pages") { vm.pages.value.size == 2 }
        vm.insertPageAfterCurrent(context)
        idleUntil("3 pages") { vm.pages.value.size == 3 }
        runBlocking {
            vm.prepareForPageSwitch(0)
            vm.setCurrentPageIndex(0, context)
        }
        idleUntil("page 0") { vm._latestDocument?.currentPageIndex == 0 }

        vm.deletePages(vm.pages.value.map { it.id })
        idleUntil("1 page left") { vm.pages.value.size == 1 }
    }

    @Test
    fun pdfImportsAsItsPagesAndASecondImportAsksFirst() {
        val vm = start()
        val file = File(context.cacheDir, "four.pdf")
        writePdf(file, 4)
        val uri = Uri.fromFile(file)
        // Counted as the files dialog counts it before importing.
        val pageCount = PdfResourceManager.getPdfPageCount(context, uri)
        assertEquals(4, pageCount)

        fun import(choice: PdfImportConfirmationChoice, existing: Boolean): PdfImportResult = runBlocking {
            val result = async(Dispatchers.Default) {
                vm.importPdfAsNewFiniteDocumentAwait(context, uri, pageCount, "key-1", "four", uri.toString())
            }
            idleUntil("confirmation") { vm.pendingPdfImportConfirmation.value != null }
            assertEquals(existing, vm.pendingPdfImportConfirmation.value!!.existingImport != null)
            vm.resolvePdfImportConfirmation(choice)
            result.await()
        }

        assertEquals(PdfImportResult.IMPORTED_NEW, import(PdfImportConfirmationChoice.IMPORT_NEW, existing = false))
        idleUntil("pdf document") { vm.pages.value.size == 4 }
        val document = vm._latestDocument!!
        assertEquals(listOf(0, 1, 2, 3), document.pages.map { it.background.refPageIndex })
        assertNotNull(PdfResourceManager.renderPdfPage(context, document.id, document.metadata.refFileName!!, 3))

        assertEquals(PdfImportResult.CANCELLED, import(PdfImportConfirmationChoice.CANCEL, existing = true))
        assertNull(vm.pendingPdfImportConfirmation.value)
    }

    @Test
    fun bookmarkSurvivesARestart() {
        val vm = start()
        val id = newDocument(vm, "Inf", true)
        vm.addBookmark("here", 2f, Offset(10f, 20f))
        idleUntil("bookmark") { vm._latestDocument?.metadata?.bookmarks?.size == 1 }

        // Restart: a new repository and view model over the same storage open the last document.
        val restarted = start()
        assertEquals(id, restarted._latestDocument!!.id)
        val bookmark = restarted._latestDocument!!.metadata.bookmarks!!.single()
        assertEquals("here", bookmark.name)
        assertEquals(2f, bookmark.scale)
        assertEquals(Offset(10f, 20f), Offset(bookmark.offsetX, bookmark.offsetY))
    }
}
