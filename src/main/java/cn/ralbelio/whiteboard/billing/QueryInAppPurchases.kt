/*
 * Fetches the purchases the client reports for in-app products only, suspending until the client
 * answers with a status and the purchases.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams

internal class QueryInAppPurchases {
    suspend operator fun invoke(client: BillingClient): BillingPurchasesResult {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        return client.queryPurchasesAsync(params)
    }
}
