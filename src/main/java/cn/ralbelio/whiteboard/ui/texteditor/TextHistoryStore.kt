/*
 * Keeps the text editor's history of saved texts in a Room database and imports a legacy JSON list
 * from shared preferences once. Every public method calls initialize first. Under a mutex,
 * initialize runs the import and trims the table to TEXT_HISTORY_LIMIT entries, once per instance.
 * saveIfNew adds a text only when no row has the same hash and text, then trims again, so the
 * table stays bounded. loadPage returns up to TEXT_HISTORY_PAGE_SIZE items below a given id, with
 * a flag telling whether older items remain.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import java.security.MessageDigest

class TextHistoryStore(
    context: Context,
    private val database: TextHistoryDatabase = TextHistoryDatabase.getInstance(context),
) {
    private val preferences = context.getSharedPreferences(TEXT_EDITOR_PREFERENCES, Context.MODE_PRIVATE)
    private val dao = database.historyDao()
    /**
     * The mutex makes concurrent first callers wait, so the import runs only once per instance.
     */
    private val initializationMutex = Mutex()
    private var initialized = false

    suspend fun initialize() {
        initializationMutex.withLock {
            if (initialized) return
            // 在 IO 线程中迁移旧版历史记录并裁剪记录数量。
            withContext(Dispatchers.IO) {
                database.withTransaction {
                    if (!dao.hasImportedLegacyHistory()) {
                        // The legacy list is newest first, so reversing it inserts the oldest text
                        // first. The import and its marker share one transaction, so a failure
                        // rolls both back and the import runs again on the next call.
                        val legacyItems = decodeLegacyTextHistory(preferences.getString(TEXT_HISTORY_KEY, null))
                            .asReversed()
                            .map { text ->
                                TextHistoryEntity(
                                    text = text,
                                    textHash = textHistoryHash(text),
                                    preview = textHistoryPreview(text),
                                )
                            }
                        if (legacyItems.isNotEmpty()) dao.insert(legacyItems)
                        dao.markLegacyImported(
                            TextHistoryMetadata(LEGACY_HISTORY_IMPORTED_KEY),
                        )
                    }
                    dao.pruneOldest(TEXT_HISTORY_LIMIT)
                }
                // The preference is removed only after the transaction commits, so a failed import
                // keeps the legacy data. commit writes synchronously before initialization is
                // flagged.
                if (preferences.contains(TEXT_HISTORY_KEY)) {
                    preferences.edit().remove(TEXT_HISTORY_KEY).commit()
                }
            }
            // This is set only after every step succeeds, so an exception leaves it false and the
            // next call retries.
            initialized = true
        }
    }

    suspend fun loadPage(beforeId: Long = Long.MAX_VALUE): TextHistoryPage {
        initialize()
        // One extra row shows whether more exist. For example, 51 fetched rows give 50 items and
        // hasMore true, while 50 or fewer give hasMore false.
        val fetched = dao.loadPage(beforeId, TEXT_HISTORY_PAGE_SIZE + 1)
        return TextHistoryPage(
            items = fetched.take(TEXT_HISTORY_PAGE_SIZE),
            hasMore = fetched.size > TEXT_HISTORY_PAGE_SIZE,
        )
    }

    suspend fun textFor(id: Long): String? {
        initialize()
        return dao.textFor(id)
    }

    suspend fun saveIfNew(text: String): Boolean = withContext(Dispatchers.IO) {
        // Blank text is rejected before initialization or any database access.
        if (text.isBlank()) return@withContext false
        initialize()
        val hash = textHistoryHash(text)
        database.withTransaction {
            // Both hash and text are compared. A duplicate returns false without inserting or
            // pruning.
            if (dao.contains(hash, text)) return@withTransaction false
            dao.insert(
                listOf(
                    TextHistoryEntity(
                        text = text,
                        textHash = hash,
                        preview = textHistoryPreview(text),
                    ),
                ),
            )
            dao.pruneOldest(TEXT_HISTORY_LIMIT)
            true
        }
    }

    suspend fun delete(id: Long): Boolean {
        initialize()
        // This is true only when at least one row was removed.
        return dao.delete(id) > 0
    }

    suspend fun clear(): Int {
        initialize()
        return dao.clear()
    }
}

private const val TEXT_EDITOR_PREFERENCES = "text_editor_preferences"
private const val TEXT_HISTORY_KEY = "text_history"
private const val LEGACY_HISTORY_IMPORTED_KEY = "legacy_imported"
private const val TEXT_HISTORY_LIMIT = 2000
private const val TEXT_HISTORY_PAGE_SIZE = 50
private const val TEXT_HISTORY_PREVIEW_LENGTH = 120

/**
 * The legacy prefs value is a JSON array of strings, newest first. Anything else reads as empty, so
 * it is marked imported and never decoded again.
 */
private fun decodeLegacyTextHistory(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
    } catch (e: JSONException) {
        // Malformed JSON yields an empty list, so initialize still marks the import done and never
        // parses it again.
        emptyList()
    }
}

/**
 * SHA-256 of the exact text, as lowercase hex.
 */
private fun textHistoryHash(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * The text on one line, whitespace runs collapsed, cut to TEXT_HISTORY_PREVIEW_LENGTH characters.
 */
private fun textHistoryPreview(text: String): String =
    text.trim().replace(Regex("\\s+"), " ").take(TEXT_HISTORY_PREVIEW_LENGTH)
