/*
 * Returns the billing result unchanged, for callers that need a result-mapping function.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingResult

internal object IdentityBillingResult : (BillingResult) -> BillingResult {
    override fun invoke(it: BillingResult): BillingResult = it
}
