/*
 * Composes ProUpgradeDialog on its own inside a host activity and checks that a release code typed
 * into it is refused. start runs a StubServer and takes a Context from server.context. viewModel
 * hands that Context to BillingManager, TrialManager, WhiteboardRepository and
 * BPlanTriggerTracker, then joins them into a ProViewModel. The test types a code, presses verify,
 * turns the main looper until the error text appears, and then reads isProUser.
 */
package cn.ralbelio.whiteboard.ui.pro

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.stubs.hostActivityRule
import cn.ralbelio.whiteboard.billing.ABTest.BPlanTriggerTracker
import cn.ralbelio.whiteboard.billing.ABTest.ProTriggerPlanType
import cn.ralbelio.whiteboard.billing.BillingManager
import cn.ralbelio.whiteboard.billing.PaymentPlatformType
import cn.ralbelio.whiteboard.billing.TrialManager
import cn.ralbelio.whiteboard.data.file.DocumentManager
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import cn.ralbelio.whiteboard.stubs.StubServer
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Pro upgrade dialog on the Stripe platform against the stand-in unlock API: a release code is
 * refused. (Checkout and the trial by share go through MainActivity in ProMainScreenTest; there the
 * release-code field never lets Compose get idle under Robolectric.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProUpgradeDialogStubTest {
    /**
     * A lower order makes the outer rule, so hostActivityRule is applied around the compose rule.
     */
    @get:Rule(order = 0)
    val hostActivity = hostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var context: Context

    @Before
    fun start() {
        server = StubServer()
        // Every object built in viewModel gets this Context from server.context, not the bare
        // application.
        context = server.context(ApplicationProvider.getApplicationContext<Application>())
    }

    @After
    fun stop() {
        server.stop()
    }

    private fun viewModel(): ProViewModel {
        // This is a real BillingManager on its own Default-dispatcher scope with a SupervisorJob,
        // set to the Stripe platform and the B plan.
        val billing = BillingManager(
            context,
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            PaymentPlatformType.STRIPE,
            ProTriggerPlanType.B_PLAN
        )
        // No document is loaded in these tests, so the repository's document manager is never used.
        val documents = Proxy.newProxyInstance(
            DocumentManager::class.java.classLoader,
            arrayOf(DocumentManager::class.java)
        ) { _, method, _ -> throw UnsupportedOperationException(method.name) } as DocumentManager
        return ProViewModel(billing, TrialManager(context), WhiteboardRepository(documents, context), BPlanTriggerTracker(context))
    }

    /** Runs the main looper (Dispatchers.Main and its delays) while waiting. */
    private fun waitFor(timeoutMillis: Long, condition: () -> Boolean) {
        // waitFor works as in ProMainScreenTest: each poll advances the main looper by 200 ms of
        // idle time, then checks the condition, and gives up after timeoutMillis.
        compose.waitUntil(timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            condition()
        }
        compose.waitForIdle()
    }

    private fun text(id: Int) = context.getString(id)

    @Test
    fun releaseCodeIsRefused() {
        val model = viewModel()
        // The dialog is the whole content here; onDismiss does nothing because closing the dialog
        // is not checked.
        compose.setContent { ProUpgradeDialog(onDismiss = {}, model = model) }

        compose.onNodeWithText(text(R.string.already_have_release_code)).performScrollTo().performClick()
        // The node with a set-text action is the release-code field revealed by the click above;
        // onNode fails if more than one node matches.
        compose.onNode(hasSetTextAction()).performTextInput("WB-0000-TEST")
        compose.onNodeWithText(text(R.string.verify_code)).performScrollTo().performClick()
        // The refusal message is matched as a literal string rather than looked up as a resource,
        // and it may arrive only after the server has answered.
        waitFor(15_000) { compose.onAllNodesWithText("Invalid release code").fetchSemanticsNodes().isNotEmpty() }
        // A refused code must leave the model's Pro state false.
        assertFalse(model.isProUser.value)
    }
}
