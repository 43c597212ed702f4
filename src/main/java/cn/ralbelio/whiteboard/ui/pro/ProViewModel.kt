/*
 * Backs the Pro upgrade screen by exposing purchase, trial, Stripe-unlock and B-plan access state
 * as StateFlows, while BillingManager, TrialManager and BPlanTriggerTracker do the underlying
 * work. Purchase, restore and release-code checks raise isPurchasing, call the manager, lower the
 * flag in the manager's callback and call refreshProStatus on success so the manager's isProUser
 * can change. Stripe unlocking is tracked in one StripeUnlockUiState: a checkout start or a deep
 * link records a pending purchase, then pollStripeUnlock claims it repeatedly, two seconds apart,
 * until it gets a release code, a failure or runs out of attempts. Under B_PLAN the current
 * document's page count and the repository's document count feed canUseProFeatures. Helpers for
 * sharing, opening store and web pages, and wiping app data are also here.
 */
package cn.ralbelio.whiteboard.ui.pro

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.billing.ABTest.BPlanTriggerTracker
import cn.ralbelio.whiteboard.billing.ABTest.ProTriggerParamDefaults
import cn.ralbelio.whiteboard.billing.ABTest.ProTriggerPlanType
import cn.ralbelio.whiteboard.billing.BillingManager
import cn.ralbelio.whiteboard.billing.PaymentPlatformType
import cn.ralbelio.whiteboard.billing.StripeClaimResult
import cn.ralbelio.whiteboard.billing.TrialManager
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps no Context field; every method that needs strings or must start an activity takes one as a
 * parameter and uses it only during that call or its callback.
 */
@HiltViewModel
class ProViewModel @Inject constructor(
    private val billingManager: BillingManager,
    private val trialManager: TrialManager,
    private val whiteboardRepository: WhiteboardRepository,
    private val bPlanTriggerTracker: BPlanTriggerTracker
) : ViewModel() {

    /**
     * True while a purchase, restore, release-code check or Stripe checkout start is in flight;
     * purchasePro uses it to ignore repeated taps.
     */
    private val _isPurchasing = MutableStateFlow(false)
    val isPurchasing: StateFlow<Boolean> = _isPurchasing.asStateFlow()

    /**
     * Passed straight through from BillingManager and never written here; refreshProStatus asks
     * the manager to recheck.
     */
    val isProUser: StateFlow<Boolean> = billingManager.isProUser

    val productPrice: StateFlow<String?> = billingManager.productPrice

    val googlePurchasePending: StateFlow<Boolean> = billingManager.googlePurchasePending

    val paymentPlatformAvailable: StateFlow<Boolean> = billingManager.paymentPlatformAvailable

    // Trial functionality
    private val _hasTrialUsed = MutableStateFlow(trialManager.hasUsedTrial())
    /**
     * Read from TrialManager once at construction, then changed only by recordShareTrial (false)
     * and useTrialAccess (true); false means a trial is still available.
     */
    val hasTrialUsed: StateFlow<Boolean> = _hasTrialUsed.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Read once at construction and never changed here; it decides between the Stripe flows and
     * Google Play error handling.
     */
    private val _paymentPlatformType = MutableStateFlow(billingManager.platformType)
    val paymentPlatformType: StateFlow<PaymentPlatformType> = _paymentPlatformType.asStateFlow()

    /**
     * Fixed for the ViewModel's lifetime; every B-plan method returns early when it is not B_PLAN.
     */
    private val proTriggerPlanType = billingManager.proTriggerPlanType
    private val bPlanTriggerParams = ProTriggerParamDefaults.DEFAULT
    /**
     * Page count of the current document, set by the collector in init; 0 when there is no
     * document.
     */
    private val _bPlanCurrentPageCount = MutableStateFlow(0)
    /**
     * Document count from the repository, refreshed only by refreshBPlanDocumentCount.
     */
    private val _bPlanCurrentDocumentCount = MutableStateFlow(0)
    /**
     * Starts true under A_PLAN; under B_PLAN it stays false until refreshBPlanAccessState has run
     * once, and canUseProFeatures falls back to basic access until then.
     */
    private val _isBPlanAccessStateReady = MutableStateFlow(proTriggerPlanType == ProTriggerPlanType.A_PLAN)

    // StateFlow to hold autofill release code
    private val _autoFillReleaseCode = MutableStateFlow<String?>(null)
    val autoFillReleaseCode: StateFlow<String?> = _autoFillReleaseCode.asStateFlow()

    // StateFlow to control pro dialog visibility state
    private val _showProDialog = MutableStateFlow(false)
    val showProDialog: StateFlow<Boolean> = _showProDialog.asStateFlow()

    /**
     * Seeded with the last release code the manager has stored, so a code from an earlier unlock
     * is still shown.
     */
    private val _stripeUnlockUiState = MutableStateFlow(
        StripeUnlockUiState(releaseCode = billingManager.getLastReleaseCode())
    )
    val stripeUnlockUiState: StateFlow<StripeUnlockUiState> = _stripeUnlockUiState.asStateFlow()

    init {
        // Starts a status check as soon as the ViewModel exists, before any purchase action.
        refreshProStatus()
        if (proTriggerPlanType == ProTriggerPlanType.B_PLAN) {
            viewModelScope.launch {
                // Runs for the ViewModel's lifetime; a null document resets the page count to 0
                // but leaves the access state and document count untouched.
                whiteboardRepository.getCurrentDocument().collect { document ->
                    _bPlanCurrentPageCount.value = document?.pages?.size ?: 0
                    if (document != null) {
                        refreshBPlanAccessState()
                    }
                }
            }
            // Refreshes once at start if a document is already present, separately from the
            // collector above.
            viewModelScope.launch {
                if (whiteboardRepository.getCurrentDocument().value != null) {
                    refreshBPlanAccessState()
                }
            }
        }
    }

    /**
     * Set autofill release code
     */
    fun setAutoFillReleaseCode(code: String) {
        _autoFillReleaseCode.value = code
    }

    /**
     * Stores the deep link's purchase id in the manager and marks the checkout as started, which
     * also stops preparePendingStripeUnlock from replacing the message afterwards.
     */
    fun setStripePendingPurchaseFromDeepLink(purchaseId: String) {
        billingManager.setPendingStripePurchaseFromDeepLink(purchaseId)
        _stripeUnlockUiState.value = _stripeUnlockUiState.value.copy(
            hasStartedCheckout = true,
            message = null,
            errorMessage = null
        )
    }

    /**
     * Shows the "checkout opened" message for a pending purchase the manager already knows about,
     * but only on Stripe, only once per checkout and never while a start or poll is busy.
     */
    fun preparePendingStripeUnlock(context: Context) {
        if (paymentPlatformType.value == PaymentPlatformType.STRIPE &&
            billingManager.hasPendingStripePurchase() &&
            !_stripeUnlockUiState.value.hasStartedCheckout &&
            !_stripeUnlockUiState.value.isBusy
        ) {
            _stripeUnlockUiState.value = _stripeUnlockUiState.value.copy(
                hasStartedCheckout = true,
                message = context.getString(R.string.stripe_checkout_opened),
                errorMessage = null
            )
        }
    }

    fun handleStripeSuccessDeepLink(context: Context, purchaseId: String) {
        // Must come first: retryPendingStripeUnlock returns early when the manager has no pending
        // purchase.
        setStripePendingPurchaseFromDeepLink(purchaseId)
        // Deep links get 10 claim attempts instead of the manual 8 and report a missing purchase
        // instead of staying silent.
        retryPendingStripeUnlock(
            context = context,
            showMissingMessage = true,
            maxAttempts = STRIPE_DEEP_LINK_CHECK_ATTEMPTS
        )
    }

    /**
     * Show pro upgrade dialog
     */
    fun showProUpgradeDialog() {
        _showProDialog.value = true
    }

    /**
     * Dismiss pro upgrade dialog
     */
    fun dismissProUpgradeDialog() {
        _showProDialog.value = false
    }

    /**
     * Verify release code
     */
    fun verifyReleaseCode(code: String, callback: (Boolean, String) -> Unit) {
        // The try only catches exceptions thrown while the manager call is made; failures the
        // manager reports through its callback arrive as success false, with a null message passed
        // on as an empty string.
        viewModelScope.launch {
            try {
                _isPurchasing.value = true
                _errorMessage.value = null

                billingManager.verifyReleaseCode(code) { success, message ->
                    _isPurchasing.value = false
                    if (success) {
                        refreshProStatus()
                    }
                    callback(success, message.orEmpty())
                }

            } catch (e: Exception) {
                _isPurchasing.value = false
                callback(false, e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Open purchase website in browser
     */
    fun openPurchaseWebsite(context: Context) {
        val url = context.getString(R.string.releasecode_url)
        openURL(context, url)
    }

    fun startStripeAutomaticUnlock(activity: Activity) {
        // Stripe-only; other platforms get an error message instead.
        if (_paymentPlatformType.value != PaymentPlatformType.STRIPE) {
            _errorMessage.value = activity.getString(R.string.in_app_purchase_not_supported)
            return
        }
        if (_stripeUnlockUiState.value.isBusy) {
            return
        }

        // Replaces the whole state, so any previously shown release code is dropped while the new
        // checkout starts.
        _stripeUnlockUiState.value = StripeUnlockUiState(
            isStarting = true,
            hasStartedCheckout = true,
            message = activity.getString(R.string.stripe_unlock_starting)
        )
        _isPurchasing.value = true
        _errorMessage.value = null
        billingManager.startStripeAutomaticUnlock(activity) { result ->
            _isPurchasing.value = false
            // A failed start resets hasStartedCheckout to false so preparePendingStripeUnlock can
            // show its message again later.
            if (!result.success) {
                _stripeUnlockUiState.value = StripeUnlockUiState(
                    isStarting = false,
                    isPolling = false,
                    hasStartedCheckout = false,
                    message = null,
                    errorMessage = result.message ?: activity.getString(R.string.stripe_unlock_start_failed)
                )
                return@startStripeAutomaticUnlock
            }

            val automaticCode = result.releaseCode
            // A blank or null code means payment still has to happen outside the app; the state
            // then just says the checkout was opened, and a later retry or deep link claims the
            // code.
            if (!automaticCode.isNullOrBlank()) {
                _stripeUnlockUiState.value = StripeUnlockUiState(
                    isStarting = false,
                    isPolling = false,
                    hasStartedCheckout = true,
                    message = activity.getString(R.string.stripe_unlock_success),
                    releaseCode = automaticCode
                )
                refreshProStatus()
            } else {
                _stripeUnlockUiState.value = StripeUnlockUiState(
                    isStarting = false,
                    isPolling = false,
                    hasStartedCheckout = true,
                    message = activity.getString(R.string.stripe_checkout_opened)
                )
            }
        }
    }

    /**
     * Returns silently when not on Stripe or while busy; without a pending purchase it shows an
     * error only when showMissingMessage is set, as the deep-link path does.
     */
    fun retryPendingStripeUnlock(
        context: Context,
        showMissingMessage: Boolean = false,
        maxAttempts: Int = STRIPE_MANUAL_CHECK_ATTEMPTS
    ) {
        if (_paymentPlatformType.value != PaymentPlatformType.STRIPE) return
        if (_stripeUnlockUiState.value.isBusy) return

        if (!billingManager.hasPendingStripePurchase()) {
            if (showMissingMessage) {
                _stripeUnlockUiState.value = _stripeUnlockUiState.value.copy(
                    message = null,
                    errorMessage = context.getString(R.string.no_pending_stripe_purchase)
                )
            }
            return
        }

        // isPolling must be true before polling starts, because pollStripeUnlock keeps looping
        // only while it stays true.
        _stripeUnlockUiState.value = _stripeUnlockUiState.value.copy(
            isPolling = true,
            hasStartedCheckout = true,
            message = context.getString(R.string.stripe_unlock_checking),
            errorMessage = null
        )
        pollStripeUnlock(context, maxAttempts)
    }

    /**
     * Branch order matters: a success with a non-blank code wins, "pending" keeps looping,
     * "not_found" on the first attempt means no purchase exists, any other failure stops with an
     * error, and a success without a code stops with the "pending later" message. With 8 attempts
     * the loop makes at most 8 claims with a 2000 ms delay after each, about 16 seconds plus claim
     * time.
     */
    private fun pollStripeUnlock(context: Context, maxAttempts: Int) {
        viewModelScope.launch {
            repeat(maxAttempts) { attempt ->
                val result = claimPendingStripeUnlockAwait()
                val readyCode = result.releaseCode
                when {
                    result.success && !readyCode.isNullOrBlank() -> {
                        _stripeUnlockUiState.value = StripeUnlockUiState(
                            isStarting = false,
                            isPolling = false,
                            hasStartedCheckout = true,
                            message = context.getString(R.string.stripe_unlock_success),
                            releaseCode = readyCode
                        )
                        refreshProStatus()
                    }
                    result.status == "pending" -> {
                        _stripeUnlockUiState.value = _stripeUnlockUiState.value.copy(
                            isPolling = true,
                            message = context.getString(R.string.stripe_unlock_waiting)
                        )
                    }
                    // On later attempts a "not_found" status falls through to the branches below.
                    result.status == "not_found" && attempt == 0 -> {
                        _stripeUnlockUiState.value = StripeUnlockUiState(
                            isStarting = false,
                            isPolling = false,
                            hasStartedCheckout = false,
                            message = null,
                            releaseCode = _stripeUnlockUiState.value.releaseCode,
                            errorMessage = context.getString(R.string.no_pending_stripe_purchase)
                        )
                        return@launch
                    }
                    !result.success -> {
                        _stripeUnlockUiState.value = StripeUnlockUiState(
                            isStarting = false,
                            isPolling = false,
                            hasStartedCheckout = _stripeUnlockUiState.value.hasStartedCheckout,
                            message = null,
                            releaseCode = _stripeUnlockUiState.value.releaseCode,
                            errorMessage = result.message ?: context.getString(R.string.stripe_unlock_check_failed)
                        )
                        return@launch
                    }
                    else -> {
                        _stripeUnlockUiState.value = StripeUnlockUiState(
                            isStarting = false,
                            isPolling = false,
                            hasStartedCheckout = true,
                            message = null,
                            releaseCode = _stripeUnlockUiState.value.releaseCode,
                            errorMessage = result.message ?: context.getString(R.string.stripe_unlock_pending_later)
                        )
                        return@launch
                    }
                }

                // Only the "pending" branch leaves isPolling true, so a success ends the loop
                // here.
                if (!_stripeUnlockUiState.value.isPolling) return@launch
                delay(2000L)
            }

            // Reached after every attempt came back "pending"; with maxAttempts 0 the loop does
            // nothing and this reports "pending later" at once, since retryPendingStripeUnlock
            // already set isPolling.
            if (_stripeUnlockUiState.value.isPolling) {
                _stripeUnlockUiState.value = StripeUnlockUiState(
                    isStarting = false,
                    isPolling = false,
                    hasStartedCheckout = _stripeUnlockUiState.value.hasStartedCheckout,
                    message = null,
                    releaseCode = _stripeUnlockUiState.value.releaseCode,
                    errorMessage = context.getString(R.string.stripe_unlock_pending_later)
                )
            }
        }
    }

    /**
     * Turns the manager's callback into a suspend call; if the callback never fires, await stays
     * suspended until viewModelScope is cancelled, and a second callback is ignored by complete.
     */
    private suspend fun claimPendingStripeUnlockAwait(): StripeClaimResult {
        val completed = CompletableDeferred<StripeClaimResult>()
        billingManager.claimPendingStripeUnlock { result ->
            completed.complete(result)
        }
        return completed.await()
    }

    /**
     * Clears only the texts; the flags and release code stay.
     */
    fun clearStripeUnlockMessage() {
        _stripeUnlockUiState.value = _stripeUnlockUiState.value.copy(
            message = null,
            errorMessage = null
        )
    }

    /**
     * Both branches record the trial right after the chooser is launched, not after a share
     * actually happens; if launching throws, a toast is shown and no trial is granted.
     */
    fun shareAppForTrial(context: Context) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text))
            type = "text/plain"
        }

        try {
            when {
                context is Activity -> {
                    val chooser = Intent.createChooser(
                        shareIntent,
                        context.getString(R.string.share_to_friends)
                    )
                    // The request code lets the calling Activity recognise this chooser's result.
                    context.startActivityForResult(chooser, SHARE_REQUEST_CODE)
                    recordShareTrial(context)
                }
                else -> {
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            context.getString(R.string.share_to_friends)
                        )
                    )
                    recordShareTrial(context)
                }
            }
        } catch (e: Exception) {
            Toast.makeText(
                context,
                context.getString(R.string.share_failed_please_retry),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Setting the flag to false makes hasTrialUsed report a trial as available again, which
     * canUseProFeatures counts as basic access.
     */
    fun recordShareTrial(context: Context) {
        viewModelScope.launch {
            trialManager.grantTrialAccess()
            _hasTrialUsed.value = false
        }
    }

    /**
     * Basic access means Pro or an unused trial. Under B_PLAN with the state ready and no trigger
     * reached, access is granted to everyone: a free user with a used trial gets true until the
     * tracker reports a trigger for the current page and document counts, then false.
     */
    fun canUseProFeatures(): Boolean {
        val basicAccess = isProUser.value || !hasTrialUsed.value
        if (proTriggerPlanType == ProTriggerPlanType.A_PLAN || bPlanTriggerTracker.isAnyTriggerReached(
                pageCount = _bPlanCurrentPageCount.value,
                documentCount = _bPlanCurrentDocumentCount.value,
                params = bPlanTriggerParams
            )
        ) {
            return basicAccess
        }

        // Before the first refresh, B_PLAN behaves like basic access.
        return if (!_isBPlanAccessStateReady.value) basicAccess else true
    }

    /**
     * The record methods only feed the tracker under B_PLAN and pass isProUser with the default
     * params so the tracker decides what counts.
     */
    fun recordSuccessfulExportForBPlan() {
        if (proTriggerPlanType != ProTriggerPlanType.B_PLAN) return
        bPlanTriggerTracker.recordSuccessfulExport(
            isProUser = isProUser.value,
            params = bPlanTriggerParams
        )
    }

    /**
     * Same B_PLAN guard; the colour is passed as an ARGB int.
     */
    fun recordColorUsageForBPlan(colorArgb: Int) {
        if (proTriggerPlanType != ProTriggerPlanType.B_PLAN) return
        bPlanTriggerTracker.recordColorUsage(
            colorArgb = colorArgb,
            isProUser = isProUser.value,
            params = bPlanTriggerParams
        )
    }

    /**
     * Same B_PLAN guard; the pen size goes to the tracker unchanged.
     */
    fun recordPenSizeUsageForBPlan(penSize: Float) {
        if (proTriggerPlanType != ProTriggerPlanType.B_PLAN) return
        bPlanTriggerTracker.recordPenSizeUsage(
            penSize = penSize,
            isProUser = isProUser.value,
            params = bPlanTriggerParams
        )
    }

    private suspend fun refreshBPlanDocumentCount() {
        // On a repository failure the previous count is kept, so the first failure leaves it at 0.
        _bPlanCurrentDocumentCount.value = try {
            whiteboardRepository.getDocumentCount()
        } catch (_: Exception) {
            _bPlanCurrentDocumentCount.value
        }
    }

    private suspend fun refreshBPlanAccessState() {
        refreshBPlanDocumentCount()
        // Its return value is not kept here; canUseProFeatures asks the tracker again on each
        // call.
        bPlanTriggerTracker.isAnyTriggerReached(
            pageCount = _bPlanCurrentPageCount.value,
            documentCount = _bPlanCurrentDocumentCount.value,
            params = bPlanTriggerParams
        )
        // Set only after the document count has been refreshed, so canUseProFeatures never sees
        // ready with a count that was not yet loaded.
        _isBPlanAccessStateReady.value = true
    }

    fun useTrialAccess() {
        viewModelScope.launch {
            // Marks the trial used only for a non-Pro user who has not used it yet; the check runs
            // inside the coroutine.
            if (!isProUser.value && !hasTrialUsed.value) {
                trialManager.markTrialAsUsed()
                _hasTrialUsed.value = true
            }
        }
    }

    fun refreshProStatus() {
        // Only triggers the manager; the result arrives later through isProUser.
        billingManager.checkPurchaseStatus()
    }

    fun refreshProductDetails() {
        billingManager.refreshProductDetails()
    }

    /**
     * Ignored while another purchase is in flight; when the platform is unavailable, an error is
     * set instead.
     */
    fun purchasePro(activity: Activity) {
        if (_isPurchasing.value) return
        if (!paymentPlatformAvailable.value) {
            _errorMessage.value = activity.getString(R.string.in_app_purchase_not_supported)
            return
        }
        _isPurchasing.value = true
        _errorMessage.value = null
        billingManager.launchPurchaseFlowWithResult(activity) { success, message ->
            _isPurchasing.value = false
            if (success) {
                refreshProStatus()
            } else {
                // Google Play shows the manager's message as is, so a null message leaves no error
                // shown; other platforms always get a generic message.
                _errorMessage.value = when (_paymentPlatformType.value) {
                    PaymentPlatformType.GOOGLE_PLAY -> message
                    else -> activity.getString(R.string.purchase_not_completed_try_later)
                }
            }
        }
    }

    fun restorePurchases(context: Context, callback: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                _isPurchasing.value = true
                _errorMessage.value = null

                // On a successful restore the callback gets true and no error is set.
                billingManager.restorePurchasesWithResult { restored, message ->
                    _isPurchasing.value = false
                    if (restored) {
                        refreshProStatus()
                        callback(true)
                        return@restorePurchasesWithResult
                    }

                    _errorMessage.value = when (_paymentPlatformType.value) {
                        PaymentPlatformType.GOOGLE_PLAY -> {
                            // A null message with no pending Google purchase reads as "no previous
                            // purchase"; with a pending purchase and a null message the error
                            // stays cleared.
                            if (message == null && !googlePurchasePending.value) {
                                context.getString(R.string.no_previous_purchase_found)
                            } else {
                                message
                            }
                        }
                        else -> context.getString(R.string.no_previous_purchase_found)
                    }
                    callback(false)
                }
            } catch (e: Exception) {
                _isPurchasing.value = false
                // The exception text is passed as a format argument; a null message becomes an
                // empty string.
                _errorMessage.value = context.getString(
                    R.string.error_occurred_restoring_purchase,
                    e.message ?: ""
                )
                callback(false)
            }
        }
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    fun openReviews(context: Context) {
        try {
            // Tries the store app's market scheme first, then the web page, then a toast;
            // FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    context.getString(R.string.cannot_open_review_page),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Used by openPurchaseWebsite; any failure to start the viewer, such as no app handling the
     * URL, ends in a toast.
     */
    fun openURL(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                context,
                context.getString(R.string.cannot_open_webpage),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Adds nothing beyond ViewModel's own cleanup; cancelling viewModelScope also ends the
     * document collector and any polling.
     */
    override fun onCleared() {
        super.onCleared()
    }

    companion object {
        /**
         * Public so the Activity handling the share result can match it.
         */
        const val SHARE_REQUEST_CODE = 1001

        /**
         * With the 2000 ms delay per attempt, 8 attempts wait about 16 seconds and 10 attempts
         * about 20 seconds.
         */
        private const val STRIPE_MANUAL_CHECK_ATTEMPTS = 8
        private const val STRIPE_DEEP_LINK_CHECK_ATTEMPTS = 10
    }

    fun needsGooglePlayServices(): Boolean {
        // Reads the current value once; callers are not told about later changes.
        return billingManager.needsGooglePlayServices.value
    }
    
    /**
     * First targets the Play Store app via setPackage, then any handler for the web page; if both
     * fail, the error is put in errorMessage rather than shown as a toast.
     */
    fun installGooglePlayServices(activity: Activity) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=com.google.android.gms")
                setPackage("com.android.vending")
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                _errorMessage.value = activity.getString(R.string.cannot_open_google_play_services_page)
            }
        }
    }

    fun factoryResetAsFreshInstall(context: Context): Boolean {
        return try {
            // A null ActivityManager or a thrown exception yields false; on success Android wipes
            // the app's data and stops its process, so a true result may never reach the caller.
            val cleared = context.getSystemService(ActivityManager::class.java)
                ?.clearApplicationUserData()
            cleared == true
        } catch (_: Exception) {
            false
        }
    }
}
