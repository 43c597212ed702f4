package cn.ralbelio.whiteboard.billing

import cn.ralbelio.whiteboard.R

private suspend fun GooglePlayBillingClient.watchPurchase() {
    if (purchaseCallback == null) return
    syncPurchases()
    drainInBackground()
    // The callback is still set after syncing, so the purchase status could not be confirmed.
    if (purchaseCallback != null) {
        finishPurchase(
            false,
            context.getString(R.string.error_checking_purchase_status)
        )
    }
}
