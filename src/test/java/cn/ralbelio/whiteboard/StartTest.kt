/*
 * Checks that the privacy policy blocks the whiteboard until it is accepted. The policy title
 * shows first. Tapping agree replaces it with the node tagged whiteboard_screen. After the
 * activity is recreated, the whiteboard shows directly.
 */
package cn.ralbelio.whiteboard

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun privacyPolicyGatesTheWhiteboardUntilAcceptedAndStaysAccepted() {
        val title = compose.activity.getString(R.string.privacy_policy_title)
        compose.onNodeWithText(title).assertExists()

        compose.onNodeWithText(compose.activity.getString(R.string.privacy_policy_agree)).performClick()
        compose.onNodeWithText(title).assertDoesNotExist()
        compose.onNodeWithTag("whiteboard_screen").assertExists()

        // Recreation rebuilds the activity, so the checks below pass only if acceptance is stored
        // outside the activity instance.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithTag("whiteboard_screen").assertExists()
        compose.onNodeWithText(title).assertDoesNotExist()
    }
}
