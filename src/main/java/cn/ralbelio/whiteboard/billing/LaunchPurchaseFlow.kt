package cn.ralbelio.whiteboard.billing

import android.app.Activity
import cn.ralbelio.whiteboard.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import java.util.concurrent.CancellationException

internal suspend fun GooglePlayBillingClient.launchPurchaseFlow(activity: Activity) {
    try {
        val syncResult = syncPurchases()
        drainInBackground()
        // A null callback means no caller is waiting for a result after the sync, so nothing is
        // reported.
        if (purchaseCallback == null) return
        // An owned purchase counts as success even if the sync returned an error.
        if (_isPurchased.value) {
            finishPurchase(true, null)
            return
        }
        if (syncResult.responseCode != BillingClient.BillingResponseCode.OK) {
            finishPurchase(false, errorMessage(syncResult))
            return
        }

        val detailsAttempt = fetchProductDetails()
        if (purchaseCallback == null) return
        // Details are used only when the query returned OK.
        val productDetailsResult = detailsAttempt.value?.takeIf {
            detailsAttempt.result.responseCode == BillingClient.BillingResponseCode.OK
        }
        val productDetails = productDetailsResult?.productDetailsList?.find {
            it.productId == "cn.ralbelio.iwhiteboard.inapp"
        }
        val oneTimePurchaseDetails = productDetails?.oneTimePurchaseOfferDetails
        if (productDetails == null || oneTimePurchaseDetails == null) {
            finishPurchase(
                false,
                errorMessage(detailsAttempt.result) ?: context.getString(R.string.error_no_product_details_found)
            )
            return
        }

        // Launching on a finishing or destroyed activity is not attempted; the caller gets an
        // error instead.
        if (activity.isFinishing || activity.isDestroyed) {
            finishPurchase(false, context.getString(R.string.error_launching_purchase_flow))
            return
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .also { builder ->
                oneTimePurchaseDetails.offerToken?.takeIf { it.isNotBlank() }
                    ?.let(builder::setOfferToken)
            }
            .build()
        val launchResult = billingClient?.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
        ) ?: unavailable()
        recovery.record("launch", launchResult)
        when (launchResult.responseCode) {
            // Stop waiting for a purchase update after two minutes.
            BillingClient.BillingResponseCode.OK -> handler.postDelayed(purchaseWatchdog, 120000L)
            // A cancel is reported without an error message.
            BillingClient.BillingResponseCode.USER_CANCELED -> finishPurchase(false, null)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> recoverAlreadyOwned()
            else -> finishPurchase(false, errorMessage(launchResult))
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a launch error below.
        throw error
    } catch (launchError: Exception) {
        finishPurchase(false, context.getString(R.string.error_launching_purchase_flow))
    }
}
