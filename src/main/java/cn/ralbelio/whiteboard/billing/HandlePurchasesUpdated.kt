package cn.ralbelio.whiteboard.billing

import cn.ralbelio.whiteboard.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

internal suspend fun GooglePlayBillingClient.handlePurchasesUpdated(
    result: BillingResult,
    purchases: List<Purchase>?,
) {
    // After disposal, updates are neither recorded nor handled.
    if (disposed) return
    recovery.record("purchase_update", result)
    when (result.responseCode) {
        BillingClient.BillingResponseCode.OK -> {
            // A null list counts as empty, and only this product's purchases are kept.
            val matching = purchases.orEmpty()
                .filter { "cn.ralbelio.iwhiteboard.inapp" in it.products }
            // OK without a matching purchase triggers a re-sync. If the flow is still waiting
            // afterwards, it reports a status-check error.
            if (matching.isEmpty()) {
                syncPurchases()
                if (purchaseCallback != null) {
                    finishPurchase(
                        false,
                        context.getString(R.string.error_checking_purchase_status)
                    )
                }
            } else {
                // Incremented once per update that carries a matching purchase.
                purchaseRevision += 1
                processPurchases(matching)
            }
            // Runs on both branches of the OK case.
            drainInBackground()
        }
        BillingClient.BillingResponseCode.USER_CANCELED -> finishPurchase(false, null)
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> recoverAlreadyOwned()
        else -> finishPurchase(false, errorMessage(result))
    }
}
