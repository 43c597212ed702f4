package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.Purchase

private fun GooglePlayBillingClient.applyPurchases(
    pending: Boolean,
    purchases: List<Purchase>,
) {
    // Set before the loop, so it applies even when the list is empty.
    recovery.setPendingPayment(pending)
    for (purchase in purchases) {
        if (purchase.isAcknowledged) {
            recovery.markAcknowledged(purchase.purchaseToken)
        } else if (recovery.add(purchase.purchaseToken)) {
            enqueueRecovery(true)
        }
    }
}
