/*
 * Shows the whiteboard with the privacy policy layered over it until the user accepts. Acceptance
 * is read from and written to a private SharedPreferences file, so once accepted the dialog is not
 * shown again. A decline is held only in composition state, so the dialog returns on the next
 * launch.
 */
package cn.ralbelio.whiteboard

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.ralbelio.whiteboard.ui.privacy.PrivacyPolicyDeclinedScreen
import cn.ralbelio.whiteboard.ui.privacy.PrivacyPolicyDialog
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardScreen
import dagger.hilt.android.AndroidEntryPoint

/**
 * The app's start: the whiteboard screen, behind the privacy policy until the user accepts it.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences are opened once per onCreate, and the compose lambdas below capture them
        // for both the read and the write.
        val prefs = getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE)
        setContent {
            MaterialTheme {
                // The stored flag seeds this state only when it is first remembered, and later
                // flips come from onAccept.
                var accepted by remember { mutableStateOf(prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)) }
                var declined by remember { mutableStateOf(false) }
                Box {
                    // The board is always composed, and the overlay is emitted after it so that it
                    // draws on top inside the Box.
                    WhiteboardScreen()
                    when {
                        // Once the policy is accepted, nothing is drawn over the board.
                        accepted -> Unit
                        // A decline swaps the dialog for the declined screen, and nothing here
                        // leads back to the dialog in this composition.
                        declined -> PrivacyPolicyDeclinedScreen()
                        else -> PrivacyPolicyDialog(
                            hasUserAcceptedPrivacyPolicy = false,
                            onAccept = {
                                prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply()
                                accepted = true
                            },
                            onDecline = { declined = true }
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These are the preference file name and key that both the read in onCreate and the write
         * in onAccept depend on.
         */
        const val PRIVACY_PREFS = "privacy_prefs"
        const val KEY_PRIVACY_ACCEPTED = "privacy_policy_accepted"
    }
}
