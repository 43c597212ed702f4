/*
 * Reduces a BillingPurchasesResult to its billingResult field, so callers get only the response
 * status.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingResult

private object PerformSyncResultMapper : (BillingPurchasesResult) -> BillingResult {
    override fun invoke(purchasesResult: BillingPurchasesResult): BillingResult = purchasesResult.billingResult
}
