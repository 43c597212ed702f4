package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine

internal class StartConnection(
    private val client: BillingClient,
    private val owner: GooglePlayBillingClient,
) {
    /**
     * Suspends until the first setup or disconnect callback; cancelling the coroutine does not
     * stop the connection attempt.
     */
    suspend operator fun invoke(): BillingResult = suspendCancellableCoroutine { continuation ->
        val completed = AtomicBoolean(false)
        client.startConnection(
            ConnectionListener(completed = completed, continuation = continuation, owner = owner),
        )
    }
}
