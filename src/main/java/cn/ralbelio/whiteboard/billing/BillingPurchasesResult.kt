package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/** Retains queryPurchasesAsync status separately from the possibly empty purchase list. */
data class BillingPurchasesResult(
    val billingResult: BillingResult,
    val purchasesList: List<Purchase>
)
