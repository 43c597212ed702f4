package cn.ralbelio.whiteboard.stubs

import androidx.core.content.FileProvider

/**
 * FileProvider keeps the roots it resolved in a static cache, and each Robolectric test has its own
 * data directory: tests that share files through it start by forgetting the roots of earlier tests.
 */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}
