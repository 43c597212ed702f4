package cn.ralbelio.whiteboard.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.UnfetchedProduct

/** Keeps the query status together with the fetched and unfetched product lists. */
data class BillingProductDetailsResult(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>,
    val unfetchedProductList: List<UnfetchedProduct>
)
