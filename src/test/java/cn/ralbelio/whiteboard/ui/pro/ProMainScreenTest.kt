/*
 * Drives MainActivity under Robolectric in a 900x700dp window through the Pro gate, the Pro
 * upgrade dialog and the more-options menu. launch writes three preference flags, starts a
 * StubServer and only then launches the activity, so the app reads the seeded state on its first
 * start. Tests reach the dialog either by tapping a locked tool or from more options, then check
 * on-screen texts, the intents recorded by the shadow application, and the trial flag read back
 * through TrialManager. waitFor turns the main looper between checks so that delayed coroutine
 * work on Dispatchers.Main can advance.
 */
package cn.ralbelio.whiteboard.ui.pro

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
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
import cn.ralbelio.whiteboard.stubs.StubServer
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import java.time.Duration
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

/**
 * The Pro gate, the Pro dialog and the more-options menu on the main screen, with the privacy
 * policy accepted, the trial used and a B-plan trigger reached before launch, and the stand-in
 * unlock API on the port the build's server settings name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp")
class ProMainScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var server: StubServer

    @Before
    fun launch() {
        // Created before any preferences are written or the activity starts, so requests made
        // during launch find it listening; close stops it after each test.
        server = StubServer(8765)
        // commit writes before it returns, so every flag is stored before MainActivity reads it on
        // launch.
        app.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_accepted", true).commit()
        app.getSharedPreferences("whiteboard_trial_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("trial_used", true).commit()
        app.getSharedPreferences("whiteboard_pro_trigger_b_plan", Context.MODE_PRIVATE).edit()
            .putBoolean("any_trigger_reached", true).commit()
        // createEmptyComposeRule sets no content of its own; it finds the Compose hierarchy of the
        // activity that this scenario launches.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    @After
    fun close() {
        // The activity is closed first, then the server, so the next test starts with neither one
        // running.
        scenario.close()
        server.stop()
    }

    private fun text(id: Int) = app.getString(id)

    /** Runs the main looper (Dispatchers.Main and its delays) while waiting. */
    private fun waitFor(timeoutMillis: Long, condition: () -> Boolean) {
        // waitUntil polls this block, and each poll advances the Robolectric main looper by 200 ms
        // of idle time before checking again; the wait fails after timeoutMillis.
        compose.waitUntil(timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            condition()
        }
        // Once the condition holds, this lets any recomposition caused by the last looper turn
        // finish before the test goes on.
        compose.waitForIdle()
    }

    /**
     * substring = true lets a node match when it holds the text among other words; the check is
     * true as soon as any one node matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The shortcut bar's "all tools" entry, then a non-free tool in the list. */
    private fun tapLockedTool() {
        // The all-tools entry is found by the toast_image_edit_instructions string as its content
        // description, and [0] takes the first of the matching nodes.
        compose.onAllNodesWithContentDescription(text(R.string.toast_image_edit_instructions))[0].performClick()
        compose.waitForIdle()
        // Tool rows are tagged "tool_" plus the ToolType name; DrawFxFromCloud serves as the tool
        // that needs Pro.
        val locked = "tool_${ToolType.DrawFxFromCloud.name}"
        // The row may not be composed until it comes into view, so the list container is scrolled
        // to the tag before the row is clicked.
        compose.onNodeWithTag("tool_list_content").performScrollToNode(hasTestTag(locked))
        compose.onNodeWithTag(locked).performClick()
        compose.waitForIdle()
    }

    private fun openProDialogFromMoreOptions() {
        compose.onNodeWithContentDescription(text(R.string.more_options)).performClick()
        compose.waitForIdle()
        // performScrollTo brings the menu item into view first, since it may sit below the visible
        // part of the menu.
        compose.onNodeWithText(text(R.string.upgrade_to_pro)).performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.upgrade_now)).assertExists()
    }

    @Test
    fun lockedToolOpensTheProDialogOnceTheTrialIsUsed() {
        tapLockedTool()
        // trial_used was set in launch, so no trial is left to cover the tool and the Pro dialog
        // opens instead.
        compose.onNodeWithText(text(R.string.upgrade_now)).assertExists()
    }

    @Test
    fun checkoutOpensInTheBrowserAndStaysPendingWhileUnpaid() {
        openProDialogFromMoreOptions()
        // The price comes from the stand-in's health call.
        waitFor(15_000) { shown("USD 4.99") }

        compose.onNodeWithText(text(R.string.upgrade_now)).performClick()
        // The confirmation text is shown only after the checkout call to the server has returned.
        waitFor(15_000) { shown(text(R.string.stripe_checkout_opened)) }
        // The shadow application records started activities, and nextStartedActivity takes the
        // oldest one not yet taken; here that is the browser intent.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The checkout page address is built on the server's base URL under a /checkout/ path.
        assertTrue(opened.dataString!!.startsWith("${server.baseUrl}/checkout/"))

        // Checking the payment polls claim-unlock; unpaid, it ends pending and says so.
        compose.onNodeWithText(text(R.string.check_payment_result)).performScrollTo().performClick()
        // This wait gets the longest limit in the file, because the polling has to run its full
        // course on the main looper before the pending text appears.
        waitFor(60_000) { shown(text(R.string.stripe_unlock_pending_later)) }
        compose.onNodeWithText(text(R.string.upgrade_now)).assertExists()
    }

    @Test
    fun sharingGrantsTheTrialWhichOnceUsedStaysUsedAfterARestart() {
        openProDialogFromMoreOptions()
        compose.onNodeWithText(text(R.string.share_to_get_trial)).performScrollTo().performClick()
        compose.waitForIdle()
        // Sharing opens the system chooser and also grants the trial again, so hasUsedTrial
        // becomes false even though launch set it to true.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        assertFalse(TrialManager(app).hasUsedTrial())
        // The labelled close button is pressed first, then the first control whose content
        // description is close, so that the shortcut bar can be reached.
        compose.onNodeWithText(text(R.string.close)).performScrollTo().performClick()
        compose.onAllNodesWithContentDescription(text(R.string.close))[0].performClick()
        compose.waitForIdle()

        // With the trial the locked tool is taken, which uses the trial up.
        tapLockedTool()
        // The granted trial lets the tool through, so no Pro dialog appears.
        compose.onNodeWithText(text(R.string.upgrade_now)).assertDoesNotExist()
        // The used flag may be stored after the tap returns, so the test polls it for up to 5 s
        // instead of asserting it at once.
        waitFor(5_000) { TrialManager(app).hasUsedTrial() }

        scenario.close()
        // The new scenario replaces the field, so close() in @After shuts this instance; a fresh
        // activity has to read the stored used flag and gate the tool again.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        tapLockedTool()
        compose.onNodeWithText(text(R.string.upgrade_now)).assertExists()
    }

    @Test
    fun moreOptionsStartTheirIntents() {
        val started = shadowOf(app)
        compose.onNodeWithContentDescription(text(R.string.more_options)).performClick()
        compose.waitForIdle()

        // Invite friends: the share chooser, and the trial is granted again.
        compose.onNodeWithText(text(R.string.invite_follow)).performScrollTo().performClick()
        compose.waitForIdle()
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT, and that inner intent must be
        // ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // Inviting friends clears the used-trial flag that launch seeded, which grants the trial
        // again.
        assertFalse(TrialManager(app).hasUsedTrial())

        compose.onNodeWithText(text(R.string.comments)).performScrollTo().performClick()
        compose.waitForIdle()
        val reviews = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, reviews.action)
        // The comments entry opens the market details page for this app's own package name.
        assertEquals("market://details?id=${app.packageName}", reviews.dataString)

        compose.onNodeWithText(text(R.string.contact_us)).performScrollTo().performClick()
        compose.waitForIdle()
        val website = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, website.action)
        // The contact entry opens the address held in the office_web_url string resource.
        assertEquals(text(R.string.office_web_url), website.dataString)
    }
}
