/*
 * Connects the app to a single payment platform and exposes the user's Pro status, product price
 * and platform availability as StateFlows. The factory picks the platform once at construction,
 * and init then starts it, runs a purchase check once it is ready, and mirrors each platform's own
 * flows into this class's flows. Purchase, restore, release-code and Stripe unlock calls go to
 * that platform through callbacks, and several paths write the same Pro flag, so the most recent
 * write wins. Google Play Services checks decide whether a purchase is blocked and a setup guide
 * is shown instead.
 */
package cn.ralbelio.whiteboard.billing

import android.app.Activity
import android.content.Context

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.billing.ABTest.ProTriggerPlanType

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import timber.log.Timber

@Singleton
class BillingManager @Inject constructor(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val selectedPaymentPlatformType: PaymentPlatformType,
    val proTriggerPlanType: ProTriggerPlanType
) {

    /**
     * The pair's first value is the type actually created, which can be NONE even when GOOGLE_PLAY
     * was requested; both fields below come from this one call.
     */
    private val platformInfo = PaymentPlatformFactory.createPaymentPlatform(context, coroutineScope, selectedPaymentPlatformType)
    val platformType: PaymentPlatformType = platformInfo.first
    private val paymentPlatform: PaymentPlatform = platformInfo.second

    /**
     * Reuses the active platform when it already handles release codes, otherwise builds a
     * separate one, so codes can be verified whichever platform is active; built only on first
     * use.
     */
    private val releaseCodeVerifier: ReleaseCodePaymentPlatform by lazy {
        if (paymentPlatform is ReleaseCodePaymentPlatform) {
            paymentPlatform
        } else {
            ReleaseCodePaymentPlatform(context, coroutineScope)
        }
    }
    
    /**
     * Starts from the stored status so the UI has a value before any platform check finishes;
     * later checks overwrite it.
     */
    private val _isProUser = MutableStateFlow(PreferenceManager.getProStatus(context))
    val isProUser: StateFlow<Boolean> = _isProUser.asStateFlow()
    
    private val _productPrice = MutableStateFlow<String?>(null)
    val productPrice: StateFlow<String?> = _productPrice.asStateFlow()
    
    // 支付平台可用性状态
    private val _paymentPlatformAvailable = MutableStateFlow(platformType != PaymentPlatformType.NONE)
    val paymentPlatformAvailable: StateFlow<Boolean> = _paymentPlatformAvailable.asStateFlow()
    
    // Google Play Services 可用性状态
    private val _needsGooglePlayServices = MutableStateFlow(
        selectedPaymentPlatformType == PaymentPlatformType.GOOGLE_PLAY && 
        platformType == PaymentPlatformType.NONE &&
        !PaymentPlatformFactory.isGooglePlayServicesAvailable(context)
    )
    val needsGooglePlayServices: StateFlow<Boolean> = _needsGooglePlayServices.asStateFlow()

    /**
     * Starts the platform first, then subscribes to its purchase and price flows in
     * coroutineScope; the collectors run until that scope is cancelled.
     */
    init {
        initialize()
        if (paymentPlatform is GooglePlayBillingClient) {
            coroutineScope.launch {
                (paymentPlatform as GooglePlayBillingClient).isPurchased.collectLatest { purchased ->
                    _isProUser.value = purchased
                }
            }
        }
        if (paymentPlatform is StripeReleaseCodePaymentPlatform) {
            coroutineScope.launch {
                (paymentPlatform as StripeReleaseCodePaymentPlatform).isPurchased.collectLatest { purchased ->
                    _isProUser.value = purchased
                }
            }
        }
        coroutineScope.launch {
            paymentPlatform.productPrice.collectLatest { price ->
                _productPrice.value = price
            }
        }
    }

    private fun initialize() {
        // The purchase check runs only after a successful start; on failure the stored status
        // stays in place and the message is ignored.
        paymentPlatform.initialize { success, message ->
            if (success) {
                checkPurchaseStatus()
            }
        }
    }

    fun getLastReleaseCode(): String? = PreferenceManager.getLastReleaseCode(context)

    fun hasPendingStripePurchase(): Boolean {
        return !PreferenceManager.getPendingStripePurchaseId(context).isNullOrBlank()
    }

    fun verifyReleaseCode(code: String, callback: (Boolean, String?) -> Unit) {
        // Success sets Pro at once, while failure leaves the current status as it is and only
        // reports to the caller.
        releaseCodeVerifier.verifyReleaseCode(code) { success, message ->
            if (success) {
                _isProUser.value = true
            }
            callback(success, message)
        }
    }

    fun checkPurchaseStatus() {
        // The catch covers only exceptions thrown synchronously by the call; any that happen
        // inside the callback are not caught here, and a caught one forces Pro to false.
        try {
            paymentPlatform.checkPurchaseStatus { isPurchased, _ ->
                _isProUser.value = isPurchased
            }
        } catch (e: Exception) {
            _isProUser.value = false
        }
    }

    /**
     * Platforms other than Google Play get a flow that stays false, so observers never see a
     * pending state from them.
     */
    val googlePurchasePending: StateFlow<Boolean> = (paymentPlatform as? GooglePlayBillingClient)
        ?.isPending
        ?: MutableStateFlow(false)

    fun onForeground() {
        (paymentPlatform as? GooglePlayBillingClient)?.onForeground()
    }

    internal suspend fun recoverGooglePurchases(): Boolean {
        // Without a Google Play client the result depends on the requested type, e.g. STRIPE gives
        // true (nothing to recover), while GOOGLE_PLAY that fell back to NONE gives false.
        return (paymentPlatform as? GooglePlayBillingClient)?.recoverPurchases()
            ?: (selectedPaymentPlatformType != PaymentPlatformType.GOOGLE_PLAY)
    }

    fun launchPurchaseFlow(activity: Activity, callback: (Boolean) -> Unit = {}) {
        launchPurchaseFlowWithResult(activity) { success, _ ->
            callback(success)
        }
    }

    // 带错误信息回调的购买方法
    fun launchPurchaseFlowWithResult(activity: Activity, callback: (Boolean, String?) -> Unit) {
        try {
            // 首先检查Google Play Services状态
            if (needsGooglePlayServices.value) {
                showGooglePlayServicesGuide(activity)
                callback(false, context.getString(R.string.in_app_purchase_not_supported))
                return
            }
            
            // 检查支付平台可用性
            if (!paymentPlatformAvailable.value) {
                callback(false, context.getString(R.string.in_app_purchase_not_supported))
                return
            }
            
            paymentPlatform.launchPurchaseFlow(activity) { success, message ->
                if (success && platformType != PaymentPlatformType.STRIPE && platformType != PaymentPlatformType.RELEASECODE) {
                    _isProUser.value = true
                }
                callback(success, message)
            }
        } catch (e: Exception) {
            // Any exception is reported to the caller as unsupported rather than thrown.
            callback(false, context.getString(R.string.in_app_purchase_not_supported))
        }
    }

    fun startStripeAutomaticUnlock(
        activity: Activity,
        callback: (StripeCheckoutStartResult) -> Unit
    ) {
        val platform = paymentPlatform as? StripeReleaseCodePaymentPlatform
        if (platform == null) {
            callback(StripeCheckoutStartResult(false, message = context.getString(R.string.in_app_purchase_not_supported)))
            return
        }
        // When checkout returns a release code, success and message come from verifying that code,
        // and the checkout message is used only when verification gives none.
        platform.startCheckout(activity) { result ->
            val code = result.releaseCode
            if (!code.isNullOrBlank()) {
                verifyReleaseCode(code) { success, message ->
                    callback(
                        result.copy(
                            success = success,
                            message = message ?: result.message
                        )
                    )
                }
            } else {
                callback(result)
            }
        }
    }

    fun claimPendingStripeUnlock(callback: (StripeClaimResult) -> Unit) {
        val platform = paymentPlatform as? StripeReleaseCodePaymentPlatform
        if (platform == null) {
            callback(StripeClaimResult(false, "unsupported", message = context.getString(R.string.in_app_purchase_not_supported)))
            return
        }
        // Failure, or success without a code, is passed through unchanged without verifying
        // anything.
        platform.claimPendingUnlock { result ->
            if (!result.success || result.releaseCode.isNullOrBlank()) {
                callback(result)
                return@claimPendingUnlock
            }
            verifyReleaseCode(result.releaseCode) { success, message ->
                if (success) {
                    // The pending purchase is cleared only after the code is verified, so a failed
                    // verify can be claimed again later.
                    platform.clearPendingPurchase()
                }
                callback(
                    result.copy(
                        success = success,
                        message = message ?: result.message
                    )
                )
            }
        }
    }

    /**
     * Does nothing unless the active platform is the Stripe one.
     */
    fun setPendingStripePurchaseFromDeepLink(purchaseId: String) {
        (paymentPlatform as? StripeReleaseCodePaymentPlatform)?.setPendingPurchaseFromDeepLink(purchaseId)
    }

    /**
     * Writes the code and Pro status to preferences before updating the flow, so the stored value
     * agrees with the flow.
     */
    private fun unlockStripeTestMode(releaseCode: String) {
        PreferenceManager.setLastReleaseCode(context, releaseCode)
        PreferenceManager.setProStatus(context, true)
        _isProUser.value = true
    }

    fun refreshProductDetails() {
        // No else branch: other platforms have no product details to refresh, so the call is a
        // no-op for them.
        when (paymentPlatform) {
            is GooglePlayBillingClient -> paymentPlatform.refreshProductDetails()
            is StripeReleaseCodePaymentPlatform -> paymentPlatform.refreshProductPrice()
        }
    }

    fun dispose() {
        paymentPlatform.dispose()
    }
    
    /**
     * 显示 Google Play Services 设置指南
     */
    fun showGooglePlayServicesGuide(activity: Activity) {
        PaymentPlatformFactory.showGooglePlayServicesGuide(activity)
    }
    
    /**
     * 检查并处理 Google Play Services 不可用的情况
     * @return true 如果需要显示引导对话框，false 如果可以继续
     */
    fun checkAndShowGooglePlayServicesGuide(activity: Activity): Boolean {
        // Returns true after showing the guide, telling the caller to stop its current action.
        if (needsGooglePlayServices.value) {
            showGooglePlayServicesGuide(activity)
            return true
        }
        return false
    }
    
    /**
     * 重新检查 Google Play Services 状态
     */
    fun refreshGooglePlayServicesStatus() {
        try {
            // Status is rechecked only when Google Play was the requested platform, and only a
            // change from unavailable to available is handled.
            if (selectedPaymentPlatformType == PaymentPlatformType.GOOGLE_PLAY) {
                val isGooglePlayServicesAvailable = PaymentPlatformFactory.isGooglePlayServicesAvailable(context)
                val wasUnavailable = _needsGooglePlayServices.value
                
                // 如果 Google Play Services 现在可用了，但之前不可用
                if (wasUnavailable && isGooglePlayServicesAvailable) {
                    // 更新状态
                    _needsGooglePlayServices.value = false
                    
                    // 如果当前没有可用的支付平台，尝试重新创建
                    if (platformType == PaymentPlatformType.NONE) {
                        try {
                            // A creation attempt that throws is logged, and availability stays
                            // false.
                            val newPlatformInfo = PaymentPlatformFactory.createPaymentPlatform(
                                context, coroutineScope, PaymentPlatformType.GOOGLE_PLAY
                            )
                            // Availability turns true only if the factory now really returns a
                            // Google Play platform.
                            if (newPlatformInfo.first == PaymentPlatformType.GOOGLE_PLAY) {
                                // 更新支付平台可用性
                                _paymentPlatformAvailable.value = true
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Error creating new payment platform during refresh")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error refreshing Google Play Services status")
        }
    }
     
    /**
     * 恢复购买状态
     * 检查用户之前的购买记录
     */
    fun restorePurchases(callback: (Boolean) -> Unit = {}) {
        restorePurchasesWithResult { success, _ ->
            callback(success)
        }
    }
    
    /**
     * 恢复购买状态（带结果回调和错误信息）
     */
    fun restorePurchasesWithResult(callback: (Boolean, String?) -> Unit) {
        // Works like checkPurchaseStatus, but passes the platform's message to the caller and
        // gives a specific error text when the call throws.
        try {
            // 检查当前购买状态
            paymentPlatform.checkPurchaseStatus { isPurchased, message ->
                _isProUser.value = isPurchased
                callback(isPurchased, message)
            }
        } catch (e: Exception) {
            callback(false, context.getString(R.string.error_checking_purchase_status))
        }
    }

}
