/*
 * Builds a billing client around a purchase listener supplied by the caller, so the factory can
 * stand in wherever a function from listener to client is expected.
 */
package cn.ralbelio.whiteboard.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener

internal class BillingClientFactory(private val context: Context) : (PurchasesUpdatedListener) -> BillingClient {
    override fun invoke(listener: PurchasesUpdatedListener): BillingClient =
        BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
            )
            .enableAutoServiceReconnection()
            .build()
}
