/*
 * Acknowledges one purchase. The token is fixed at construction and sent in acknowledge params
 * through whichever billing client the caller passes in.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

internal class AcknowledgeAction(private val token: String) {
    suspend operator fun invoke(client: BillingClient): BillingResult {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        return client.acknowledgePurchase(params)
    }
}
