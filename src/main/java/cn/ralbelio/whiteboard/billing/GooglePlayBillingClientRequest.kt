package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingClient

private suspend fun GooglePlayBillingClient.requestValue(operation: suspend (BillingClient) -> Any?): Any? {
    // Fails with IllegalArgumentException before running operation when billingClient is null.
    val c = requireNotNull(billingClient)
    return operation(c)
}
