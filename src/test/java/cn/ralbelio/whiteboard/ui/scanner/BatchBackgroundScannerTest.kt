package cn.ralbelio.whiteboard.ui.scanner

import android.Manifest
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatchBackgroundScannerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun scannerRunsUpToTheCameraAndCloses() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        var dismissed = false
        var done: List<Uri>? = null
        activity.setContent {
            BatchBackgroundScanner(onDismiss = { dismissed = true }, onDone = { done = it })
        }

        compose.onNodeWithTag("batch_background_scanner").assertExists()
        // Nothing captured yet: done and delete-last are off.
        compose.onNodeWithTag("scanner_done").assertIsNotEnabled()
        compose.onNodeWithTag("scanner_delete_last").assertIsNotEnabled()
        compose.onNodeWithTag("scanner_close").performClick()

        assertTrue(dismissed)
        assertEquals(null, done)
    }
}
