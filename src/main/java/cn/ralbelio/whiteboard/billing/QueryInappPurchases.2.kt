/*
 * Asks the billing client for in-app product purchases only, suspending until the async query
 * returns its result.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams

private suspend fun BillingClient.queryInappPurchases(): BillingPurchasesResult {
    val queryParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build()
    return queryPurchasesAsync(queryParams)
}
