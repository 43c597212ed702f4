/*
 * Keeps only the status from a purchases query result and discards the purchases.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingResult

internal object PurchasesResultToBillingResult : (BillingPurchasesResult) -> BillingResult {
    override fun invoke(it: BillingPurchasesResult): BillingResult = it.billingResult
}
