/*
 * Reduces a product-details result to its status alone, dropping the product details.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingResult

internal object ProductDetailsResultToBillingResult : (BillingProductDetailsResult) -> BillingResult {
    override fun invoke(it: BillingProductDetailsResult): BillingResult = it.billingResult
}
