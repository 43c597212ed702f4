/*
 * Keeps a recent-colors palette as a JSON integer array under one SharedPreferences key. Add and
 * remove both go through update, which reads, transforms and commits under a shared lock, and the
 * colors flow re-reads the palette whenever that key changes.
 */
package cn.ralbelio.whiteboard.ui.components

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

class ColorPaletteStore(
    private val preferences: SharedPreferences,
    private val key: String,
    private val defaults: List<Int>,
    private val limit: Int = 20
) {
    companion object {
        /**
         * Because the lock sits in the companion, it serializes updates from every instance, even
         * instances using different keys.
         */
        private val mutex = Mutex()
    }

    val colors: Flow<List<Int>> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == key || changedKey == null) {
                trySend(read())
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        trySend(read())
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    fun read(): List<Int> {
        // Only a missing key yields the defaults; a stored empty array stays empty, so removing
        // every color does not bring the defaults back.
        if (!preferences.contains(key)) return defaults
        val array = JSONArray(preferences.getString(key, "[]"))
        return (0 until array.length())
            .map(array::getInt)
            .distinct()
            .take(limit)
    }

    suspend fun add(color: Int) {
        // Moves the color to the front, so adding 5 to [3, 5, 7] gives [5, 3, 7], then trims the
        // list to the limit.
        update { (listOf(color) + it.filterNot { value -> value == color }).take(limit) }
    }

    suspend fun remove(color: Int) {
        update { colors -> colors.filterNot { it == color } }
    }

    private suspend fun update(transform: (List<Int>) -> List<Int>) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val current = read()
                val retained = transform(current)
                preferences.edit()
                    .putString(key, JSONArray(retained).toString())
                    .let { check(it.commit()) { "Cannot save color palette" } }
            }
        }
    }
}
