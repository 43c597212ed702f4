package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ConnectionListener(
    private val completed: AtomicBoolean,
    private val continuation: CancellableContinuation<BillingResult>,
    private val owner: GooglePlayBillingClient,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) = complete(result)
    override fun onBillingServiceDisconnected() {
        // -1 is SERVICE_DISCONNECTED, so a disconnect surfaces to callers as a failed setup.
        val result = BillingResult.newBuilder().setResponseCode(-1).build()
        // Recorded before the completion check, so disconnects after a finished setup still reach
        // recovery.
        owner.recovery.record("disconnected", result)
        complete(result)
    }

    // Resume at most once, since both callbacks may fire for the same connection attempt.
    private fun complete(result: BillingResult) {
        // Skips resuming a cancelled continuation.
        if (completed.compareAndSet(false, true) && continuation.isActive) {
            continuation.resume(result)
        }
    }
}
