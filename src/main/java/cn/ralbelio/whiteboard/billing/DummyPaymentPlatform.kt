/*
 * PaymentPlatform that performs no billing: each operation at once calls its callback with false
 * and a message naming the method, and nothing ever sets a price.
 */
package cn.ralbelio.whiteboard.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DummyPaymentPlatform : PaymentPlatform {
    /**
     * Never written, so collectors only ever see null.
     */
    private val _productPrice = MutableStateFlow<String?>(null)
    override val productPrice: StateFlow<String?> = _productPrice

    override fun initialize(callback: (success: Boolean, message: String?) -> Unit) {
        callback(false, "DummyPaymentPlatform: initialize called")
    }

    override fun checkPurchaseStatus(callback: (isPurchased: Boolean, message: String?) -> Unit) {
        callback(false, "DummyPaymentPlatform: checkPurchaseStatus called")
    }

    /**
     * The activity is ignored, and no purchase screen is shown.
     */
    override fun launchPurchaseFlow(activity: android.app.Activity, callback: (success: Boolean, message: String?) -> Unit) {
        callback(false, "DummyPaymentPlatform: launchPurchaseFlow called")
    }

    override fun consumePurchase(purchaseToken: String, callback: (success: Boolean, message: String?) -> Unit) {
        callback(false, "DummyPaymentPlatform: consumePurchase called")
    }

    /**
     * Holds nothing that needs releasing.
     */
    override fun dispose() {
        // No-op
    }
}
