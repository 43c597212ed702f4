/*
 * Queries details for a single in-app product whose ID is hard-coded. It suspends until the client
 * answers, then returns the client's combined result.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams

internal class ProductDetailsQuery {
    suspend operator fun invoke(client: BillingClient): BillingProductDetailsResult {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("cn.ralbelio.iwhiteboard.inapp")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                ),
            )
            .build()
        // The returned result holds both the status and any product details, so callers pick which
        // part they need.
        return client.queryProductDetails(params)
    }
}
