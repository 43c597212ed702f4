package cn.ralbelio.whiteboard.stubs

import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Lets the screen settle: ten idles, 50 ms apart. */
fun ComposeTestRule.settle() = repeat(10) {
    waitForIdle()
    Thread.sleep(50)
}

/** Runs on the main dispatcher while the main looper keeps turning. */
fun <T> onMain(block: suspend () -> T): T {
    val deferred = CoroutineScope(Dispatchers.Main).async { block() }
    var turns = 0
    while (!deferred.isCompleted) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
        check(++turns < 3000) { "timed out" }
    }
    return runBlocking { deferred.await() }
}
