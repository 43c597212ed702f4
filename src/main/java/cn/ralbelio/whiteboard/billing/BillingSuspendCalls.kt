/*
 * Turns three callback-based BillingClient calls into suspend functions that wait for the Play
 * Billing callback and then resume with its result. No status is checked here, so callers must
 * read the response code themselves.
 */
package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Copies both lists out of the callback's details object, so callers get fetched and unfetched
 * products together with the status.
 */
suspend fun BillingClient.queryProductDetails(
    params: QueryProductDetailsParams
): BillingProductDetailsResult = suspendCancellableCoroutine { continuation ->
    queryProductDetailsAsync(params) { result, details ->
        continuation.resume(
            BillingProductDetailsResult(
                billingResult = result,
                productDetailsList = details.productDetailsList,
                unfetchedProductList = details.unfetchedProductList
            )
        )
    }
}

/**
 * The inner call passes a listener, so it resolves to the BillingClient member overload rather
 * than recursing into this extension.
 */
suspend fun BillingClient.queryPurchasesAsync(
    params: QueryPurchasesParams
): BillingPurchasesResult = suspendCancellableCoroutine { continuation ->
    queryPurchasesAsync(params) { result, purchases ->
        continuation.resume(BillingPurchasesResult(result, purchases))
    }
}

/**
 * Resumes with the raw result, so success must be judged by its response code.
 */
suspend fun BillingClient.acknowledgePurchase(
    params: AcknowledgePurchaseParams
): BillingResult = suspendCancellableCoroutine { continuation ->
    acknowledgePurchase(params) { result -> continuation.resume(result) }
}
