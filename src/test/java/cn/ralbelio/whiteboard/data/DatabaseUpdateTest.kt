/*
 * Creates an empty SQLite file at the app's database path with user version 3, and marks the
 * privacy policy accepted so the whiteboard opens. It then starts MainActivity and waits until the
 * view model holds a current document. Finally it asserts that the document index holds exactly
 * one document. Opening this version-3 file must therefore succeed and leave the first document
 * stored. After the test, the static INSTANCE is closed and cleared.
 */
package cn.ralbelio.whiteboard.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.data.local.database.WhiteboardDatabase
import cn.ralbelio.whiteboard.stubs.waitUntil
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app started over a database that an older version of it left. */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun close() {
        ReflectionHelpers.getStaticField<WhiteboardDatabase?>(WhiteboardDatabase::class.java, "INSTANCE")?.close()
        // Clearing the field makes the next getDatabase call in a later test build a new instance
        // instead of reusing this closed one.
        ReflectionHelpers.setStaticField(WhiteboardDatabase::class.java, "INSTANCE", null)
    }

    @Test
    fun aDatabaseOfAnOlderVersionOpensAfterAnUpdate() {
        val file = context.getDatabasePath("whiteboard_database").apply { parentFile?.mkdirs() }
        // Only the version number is written, with no tables, and use closes the file before the
        // app opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.version = 3 }
        context.getSharedPreferences(MainActivity.PRIVACY_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(MainActivity.KEY_PRIVACY_ACCEPTED, true).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val whiteboard = ViewModelProvider(activity)[WhiteboardViewModel::class.java]
                waitUntil("first document") {
                    // Each poll runs the work posted to the main looper, so the view model can
                    // finish loading while the test waits.
                    shadowOf(Looper.getMainLooper()).idle()
                    whiteboard.currentDocument.value != null
                }
            }
            // Reads back through the app's own accessor, which is the path the activity used to
            // open the file.
            val database = WhiteboardDatabase.getDatabase(context, CoroutineScope(Dispatchers.IO))
            // Exactly one row: the app must create a single first document over the old file, not
            // zero or a duplicate.
            assertEquals(1, runBlocking { database.documentIndexDao().getAllDocuments() }.size)
        }
    }
}
