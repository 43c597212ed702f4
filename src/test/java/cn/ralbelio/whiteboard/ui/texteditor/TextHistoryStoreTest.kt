/*
 * Tests TextHistoryStore inside runBlocking. It covers the one-time import of a JSON string list
 * from text_editor_preferences, saveIfNew's duplicate check, previews that show a line break as a
 * space, and paging that passes the last id seen.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The text history store on the Room database text_history_database: the legacy prefs list is
 * imported once (newest first), texts are kept once, pages come newest first (delete and clear
 * are tested through the app in TextOnCanvasTest).
 */
@RunWith(RobolectricTestRunner::class)
class TextHistoryStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun legacyImportAndSaveIfNew() = runBlocking {
        val prefs = context.getSharedPreferences("text_editor_preferences", Context.MODE_PRIVATE)
        prefs.edit().putString("text_history", """["newest legacy","older legacy"]""").commit()
        val store = TextHistoryStore(context)

        // The legacy list keeps its order: the first array element comes first, as the newest.
        assertEquals(listOf("newest legacy", "older legacy"), store.loadPage().items.map { it.preview })
        // The legacy key is removed after the import, so it is imported only once.
        assertFalse(prefs.contains("text_history"))

        assertTrue(store.saveIfNew("hello\nworld"))
        // Saving the same text again returns false and adds nothing.
        assertFalse(store.saveIfNew("hello\nworld"))
        val page = store.loadPage()
        assertEquals(listOf("hello world", "newest legacy", "older legacy"), page.items.map { it.preview })
        assertFalse(page.hasMore)
        // Only the preview replaces the line break; textFor returns the text as it was saved.
        assertEquals("hello\nworld", store.textFor(page.items.first().id))
    }

    @Test
    fun pagesHoldFiftyNewestFirst() = runBlocking {
        val store = TextHistoryStore(context)
        // The store is cleared first because its database outlives a single test in the process.
        store.clear()
        (1..60).forEach { store.saveIfNew("text $it") }
        val first = store.loadPage()
        assertEquals(50, first.items.size)
        assertTrue(first.hasMore)
        assertEquals("text 60", first.items.first().preview)
        // loadPage given the last id of a page returns the older entries: of 60 saves, the first
        // page holds text 60 down to text 11, which leaves text 10 down to text 1.
        val second = store.loadPage(first.items.last().id)
        assertEquals((10 downTo 1).map { "text $it" }, second.items.map { it.preview })
        assertFalse(second.hasMore)
    }
}
