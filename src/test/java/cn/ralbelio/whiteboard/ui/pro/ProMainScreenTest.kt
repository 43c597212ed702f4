package cn.ralbelio.whiteboard.ui.pro

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.MainActivity
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.billing.TrialManager
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Pro gate and the more-options menu on the main screen, with the privacy policy accepted, the
 * trial used and a B-plan trigger reached before launch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp")
class ProMainScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        app.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_accepted", true).commit()
        app.getSharedPreferences("whiteboard_trial_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("trial_used", true).commit()
        app.getSharedPreferences("whiteboard_pro_trigger_b_plan", Context.MODE_PRIVATE).edit()
            .putBoolean("any_trigger_reached", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    @After
    fun close() {
        scenario.close()
    }

    private fun text(id: Int) = app.getString(id)

    @Test
    fun lockedToolOpensTheProDialogOnceTheTrialIsUsed() {
        // The shortcut bar's "all tools" entry, then a non-free tool in the list.
        compose.onAllNodesWithContentDescription(text(R.string.toast_image_edit_instructions))[0].performClick()
        compose.waitForIdle()
        val locked = "tool_${ToolType.DrawFxFromCloud.name}"
        compose.onNodeWithTag("tool_list_content").performScrollToNode(hasTestTag(locked))
        compose.onNodeWithTag(locked).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.upgrade_now)).assertExists()
    }

    @Test
    fun moreOptionsStartTheirIntentsAndOpenTheProDialog() {
        val started = shadowOf(app)
        compose.onNodeWithContentDescription(text(R.string.more_options)).performClick()
        compose.waitForIdle()

        // Invite friends: the share chooser, and the trial is granted again.
        compose.onNodeWithText(text(R.string.invite_follow)).performScrollTo().performClick()
        compose.waitForIdle()
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        assertFalse(TrialManager(app).hasUsedTrial())

        compose.onNodeWithText(text(R.string.comments)).performScrollTo().performClick()
        compose.waitForIdle()
        val reviews = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, reviews.action)
        assertEquals("market://details?id=${app.packageName}", reviews.dataString)

        compose.onNodeWithText(text(R.string.contact_us)).performScrollTo().performClick()
        compose.waitForIdle()
        val website = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, website.action)
        assertEquals(text(R.string.office_web_url), website.dataString)

        compose.onNodeWithText(text(R.string.upgrade_to_pro)).performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.upgrade_now)).assertExists()
    }
}
