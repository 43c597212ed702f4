package cn.ralbelio.whiteboard.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import cn.ralbelio.whiteboard.data.model.CanvasBookmark
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.local.database.WhiteboardDatabase
import cn.ralbelio.whiteboard.stubs.ShadowPdfRenderer
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Documents, pages, PDF import and bookmarks as the user taps them on MainActivity: the files,
 * pages and bookmarks dialogs opened from UndoRedobar, over the real Room database and files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class DocumentsDataTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    private val vm get() = ViewModelProvider(activity)[WhiteboardViewModel::class.java]

    @Before
    fun launch() {
        context.getSharedPreferences(MainActivity.PRIVACY_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(MainActivity.KEY_PRIVACY_ACCEPTED, true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        idleUntil { vm.currentDocument.value != null }
    }

    // The database is a process-wide singleton; each test starts from a new one.
    @After
    fun close() {
        scenario.close()
        ReflectionHelpers.getStaticField<WhiteboardDatabase?>(WhiteboardDatabase::class.java, "INSTANCE")?.close()
        ReflectionHelpers.setStaticField(WhiteboardDatabase::class.java, "INSTANCE", null)
    }

    private fun idleUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun text(id: Int) = activity.getString(id)

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    // A cell of the files grid (or a button shown by it), once the dialog's page of documents has loaded.
    private fun tapWhenShown(name: String) {
        idleUntil { shown(name) }
        tap(name)
    }

    // The button of the dialog opened last (a confirmation over a sheet holding the same label).
    private fun tapLast(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openFiles() = compose.onNodeWithContentDescription(text(R.string.cd_files)).performClick()

    private fun openPages() = compose.onNodeWithContentDescription(text(R.string.cd_pages)).performClick()

    private fun openBookmarks() =
        compose.onNodeWithContentDescription(text(R.string.bookmark_management_title)).performClick()

    /** Files dialog → create → NewFileDialog: title, canvas mode, create. */
    private fun newDocument(title: String, infinite: Boolean) {
        openFiles()
        tap(text(R.string.create))
        compose.onNode(hasSetTextAction()).performTextInput(title)
        tap(if (infinite) "无限画布" else "有限画布")
        tapLast(text(R.string.create))
        idleUntil { vm.currentDocument.value?.metadata?.title == title && !shown("新建文件") }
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
        newDocument("A", infinite = false)
        newDocument("B", infinite = false)
        val drawing = File(activity.filesDir, "images/canvas_draw_${vm.currentPage.value!!.id}.png")

        openFiles()
        tapWhenShown("A")
        idleUntil { vm.currentDocument.value?.metadata?.title == "A" }
        // Leaving B saved its page drawing; deleting B takes it.
        assertTrue(drawing.exists())

        openFiles()
        tapWhenShown("多选")
        tapWhenShown("B")
        tap("改名")
        compose.onNode(hasSetTextAction()).performTextReplacement("B2")
        tap("确定")
        idleUntil { shown("B2") }

        tapWhenShown("多选")
        tapWhenShown("B2")
        tap(text(R.string.delete))
        tapLast(text(R.string.delete))
        idleUntil { !shown("B2") && vm.files.value.any { it.name == "A" } }
        assertEquals(listOf("A"), vm.files.value.map { it.name }.filter { it in listOf("A", "B", "B2") })
        assertFalse(drawing.exists())
    }

    @Test
    fun pagesAreAddedAndDeletedKeepingOne() {
        newDocument("P", infinite = false)
        repeat(2) {
            val before = vm.pages.value.size
            openPages()
            tap("新增页")
            idleUntil { vm.pages.value.size == before + 1 && !shown("新增页") }
        }
        assertEquals(3, vm.pages.value.size)

        // Deleting the current page selects the page that takes its place, not the first one.
        val secondLabel = activity.getString(R.string.page_number, 2)
        openPages()
        tapWhenShown(secondLabel)
        // The sheet closes once the switch has returned.
        idleUntil { vm.currentDocument.value?.currentPageIndex == 1 && !shown("新增页") }
        val third = vm.pages.value[2].id
        openPages()
        tap("多选")
        tapWhenShown(secondLabel)
        tap("删除")
        tapLast("删除")
        idleUntil { vm.pages.value.size == 2 }
        assertEquals(third, vm.currentPage.value!!.id)

        openPages()
        tap("多选")
        tap("全选")
        tap("删除")
        tapLast("删除")
        idleUntil { vm.pages.value.size == 1 }
    }

    @Test
    fun pdfImportsAsItsPagesAndASecondImportAsksFirst() {
        val file = File(context.cacheDir, "three.pdf")
        writePdf(file, 3)

        // The files dialog's picker returns the test's PDF.
        fun pickPdf() {
            openFiles()
            tapWhenShown("导入PDF")
            compose.waitForIdle()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }

        pickPdf()
        idleUntil { shown("导入 PDF") }
        tap("导入")
        // The files dialog (titled as its button) closes once the import has returned; while it
        // runs, a spinner stands in for the import button.
        idleUntil { vm.currentDocument.value?.metadata?.title == "three" && vm.pages.value.size == 3 && !shown(text(R.string.cd_files)) }
        assertEquals(listOf(0, 1, 2), vm.pages.value.map { it.pageBackground.refPageIndex })

        pickPdf()
        idleUntil { shown("已导入过该 PDF") }
        tapLast("取消")
        idleUntil { vm.pendingPdfImportConfirmation.value == null && !shown("已导入过该 PDF") }
        assertEquals(1, vm.files.value.count { it.name == "three" })
    }

    @Test
    fun bookmarkJumpsBackToItsViewAfterARestart() {
        newDocument("Inf", infinite = true)
        // The view is moved by gestures; the bookmark of a moved view is added through the view model.
        vm.addBookmark("here", 2f, Offset(10f, 20f))
        idleUntil { vm.currentDocument.value?.metadata?.bookmarks?.any { it.name == "here" } == true }

        scenario.close()
        launch()
        openBookmarks()
        tap("here")
        idleUntil { !shown(text(R.string.action_add_bookmark)) }

        val now = bookmarkOfTheView()
        assertEquals(2f, now.scale)
        assertEquals(Offset(10f, 20f), Offset(now.offsetX, now.offsetY))
    }

    @Test
    fun firstStrokeBookmarkCentresTheViewOnThatStroke() {
        // The first document is an infinite canvas.
        compose.onNodeWithTag("whiteboard_screen").performTouchInput {
            swipe(Offset(width * 0.7f, height * 0.55f), Offset(width * 0.9f, height * 0.6f), 300)
        }
        idleUntil { vm.currentDocument.value?.metadata?.firstStrokeAnchor != null }
        val anchor = vm.currentDocument.value!!.metadata.firstStrokeAnchor!!
        openBookmarks()
        tap(text(R.string.bookmark_first_stroke))
        idleUntil { !shown(text(R.string.action_add_bookmark)) }

        // At scale 1 the world point sits at the viewport centre plus the offset.
        val world = vm.currentPageSize(activity)
        val now = bookmarkOfTheView()
        assertEquals(Offset(world.width / 2f - anchor.worldX, world.height / 2f - anchor.worldY), Offset(now.offsetX, now.offsetY))
    }

    /** A bookmark added now: it records the view's scale and offset. */
    private fun bookmarkOfTheView(): CanvasBookmark {
        openBookmarks()
        compose.onNode(hasSetTextAction()).performTextInput("now")
        tap(text(R.string.action_add_bookmark))
        idleUntil { vm.currentDocument.value?.metadata?.bookmarks?.any { it.name == "now" } == true }
        return vm.currentDocument.value!!.metadata.bookmarks!!.single { it.name == "now" }
    }
}
