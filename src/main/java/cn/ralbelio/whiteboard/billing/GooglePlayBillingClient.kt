/*
 * Connects the app to the Play Billing library for a single one-time product and keeps purchased,
 * pending, price and product-detail state in StateFlows that callers observe. Billing calls go
 * through request, which serialises connection setup, applies timeouts and retries some failures
 * with growing delays. Purchase results come from purchase updates, explicit syncs and a watchdog,
 * and all of them pass through processPurchases. Tokens still needing acknowledgement live in the
 * recovery store and are drained in the background. When drainage or a sync fails,
 * scheduleRecovery is handed the work.
 */
package cn.ralbelio.whiteboard.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.ralbelio.whiteboard.R
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Most entry points launch on Dispatchers.Main.immediate, so the plain var fields below are read
 * and written from coroutines started on the main dispatcher, while the mutexes keep suspended
 * sections from interleaving.
 */
class GooglePlayBillingClient(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val scheduleRecovery: (Boolean) -> Unit,
    private val retryDelayMillis: Long = 1000L,
    private val requestTimeoutMillis: Long = 15_000L,
    private val clientFactory: (PurchasesUpdatedListener) -> BillingClient = BillingClientFactory(context)
) : PaymentPlatform {
    /**
     * Persistent store for acknowledgement tokens, the pending-payment flag and recorded stage
     * results; it outlives this object, which lets recovery resume after a restart.
     */
    private val recovery = GoogleBillingRecoveryStore(context)
    /**
     * Guards billingClient creation and startConnection so concurrent requests share one
     * connection attempt.
     */
    private val connectionMutex = Mutex()
    private val purchaseProcessingMutex = Mutex()
    private val acknowledgementMutex = Mutex()
    /**
     * Main-looper handler used only to post and cancel purchaseWatchdog.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starts true if either the stored pro flag or the legacy check says so; syncPurchases and
     * processPurchases only ever set it to true, never back to false.
     */
    private val _isPurchased = MutableStateFlow(
        PreferenceManager.getProStatus(context) || LegacyPurchaseChecker.isLegacyProUser(context)
    )
    val isPurchased: StateFlow<Boolean> = _isPurchased.asStateFlow()

    /**
     * Seeded from the stored flag so a pending payment shows before the first sync finishes.
     */
    private val _isPending = MutableStateFlow(recovery.pendingPayment)
    val isPending: StateFlow<Boolean> = _isPending.asStateFlow()

    private val _productPrice = MutableStateFlow<String?>(null)
    override val productPrice: StateFlow<String?> = _productPrice.asStateFlow()

    private val _productDetails = MutableStateFlow<ProductDetails?>(null)
    val productDetails: StateFlow<ProductDetails?> = _productDetails.asStateFlow()

    private var billingClient: BillingClient? = null
    /**
     * Once set by dispose, connect and request return SERVICE_UNAVAILABLE without touching the
     * client.
     */
    private var disposed = false
    /**
     * Incremented when a purchase flow launches or a matching purchase update arrives;
     * syncPurchases captures it at start so processPurchases can discard results that finished
     * after one of these events.
     */
    private var purchaseRevision = 0L
    /**
     * Only this job and syncJob are cancelled by dispose; other launched coroutines run in
     * coroutineScope.
     */
    private var purchaseRequestJob: Job? = null
    /**
     * Holds the in-flight sync so overlapping callers await one query instead of each starting
     * their own.
     */
    private var syncJob: Deferred<BillingResult>? = null
    /**
     * Non-null exactly while a purchase flow is in progress; finishPurchase clears it, and
     * launchPurchaseFlow rejects a second flow while it is set.
     */
    private var purchaseCallback: ((Boolean, String?) -> Unit)? = null
    /**
     * The library delivers updates off the main coroutine, so each update is moved onto the main
     * dispatcher before shared state is touched.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        coroutineScope.launch(Dispatchers.Main.immediate) {
            // A purchase flow counts as finished only when processPurchases sees PURCHASED or
            // PENDING; other OK results leave the callback for the watchdog.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchases(purchases.orEmpty())
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchaseCallback != null) {
                // ITEM_ALREADY_OWNED is handled only while a flow is waiting; the sync it runs
                // then reports true if ownership is confirmed.
                recoverAlreadyOwned()
            } else if (purchaseCallback != null && billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                // Errors other than user cancel give the caller a readable message; with no
                // callback waiting, error results are ignored.
                finishPurchase(false, errorMessage(billingResult))
            } else if (purchaseCallback != null) {
                // Only USER_CANCELED reaches this branch, and it reports failure with a null
                // message so no error is shown.
                finishPurchase(false, null)
            }
            // Runs after every update, whatever branch was taken, so newly stored tokens get
            // acknowledged promptly.
            drainInBackground()
        }
    }
    /**
     * Fires if no purchase update finished the flow within the watchdog delay; it first tries a
     * full recovery and, if that is not clean, falls back to recoverAlreadyOwned, which finishes
     * the callback either way.
     */
    private val purchaseWatchdog = Runnable {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            if (purchaseCallback != null) {
                if (!recoverPurchases()) recoverAlreadyOwned()
            }
        }
    }

    /**
     * Convenience constructor that uses RecoveryScheduler for scheduleRecovery and keeps the
     * default timing and client factory.
     */
    constructor(context: Context, coroutineScope: CoroutineScope) : this(
        context = context,
        coroutineScope = coroutineScope,
        scheduleRecovery = RecoveryScheduler(context)
    )

    /**
     * Legacy migration runs before the first sync so the legacy pro status is handled before the
     * sync ORs in the stored flag; the callback gets true only for an OK sync.
     */
    override fun initialize(callback: (Boolean, String?) -> Unit) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            LegacyPurchaseChecker.migrateAndClearLegacyPurchaseStatus(context)
            // Leftover tokens or a pending payment from an earlier run get background recovery
            // scheduled even if this session's sync then succeeds.
            if (recovery.tokens().isNotEmpty() || recovery.pendingPayment) enqueueRecovery(false)
            val syncResult = syncPurchases()
            callback(syncResult.responseCode == BillingClient.BillingResponseCode.OK, errorMessage(syncResult))
            drainInBackground()
            // Product details are fetched after the callback so startup success is not delayed by
            // the price lookup.
            queryProductDetails()
        }
    }

    /**
     * Returns OK right away when the current client is ready; otherwise it creates a client if
     * none exists and waits up to requestTimeoutMillis for setup to finish.
     */
    private suspend fun connect(): BillingResult = connectionMutex.withLock {
        if (disposed) return@withLock unavailable()
        val client = billingClient ?: clientFactory(purchasesUpdatedListener).also { billingClient = it }
        if (client.isReady) return@withLock ok()
        // onBillingServiceDisconnected is ignored here, so a connection that never finishes setup
        // resolves only through this timeout.
        val result = withTimeoutOrNull(requestTimeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                try {
                    client.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (continuation.isActive) continuation.resume(billingResult)
                        }

                        override fun onBillingServiceDisconnected() = Unit
                    })
                } catch (exception: Exception) {
                    // A throwing startConnection is reported as SERVICE_UNAVAILABLE, which request
                    // treats as retriable.
                    if (continuation.isActive) continuation.resume(unavailable())
                }
            }
        }
        // A timed-out connection is dropped so the next attempt starts with a fresh client
        if (result == null) {
            client.endConnection()
            billingClient = null
        }
        (result ?: unavailable()).also { recovery.record("connect", it) }
    }

    /**
     * Runs operation on a connected client up to ATTEMPTS times; response maps a returned value to
     * its BillingResult, and a timeout or exception becomes SERVICE_UNAVAILABLE with a null value.
     */
    private suspend fun <T> request(
        stage: String,
        response: (T) -> BillingResult,
        operation: suspend (BillingClient) -> T
    ): Attempt<T> {
        // Returned unchanged when disposed before the first attempt.
        var last = Attempt<T>(null, unavailable())
        repeat(ATTEMPTS) { index ->
            if (disposed) return last
            // Connection failures and operation failures both land in last, so the retry check
            // below treats them the same way.
            last = try {
                val connected = connect()
                if (connected.responseCode != BillingClient.BillingResponseCode.OK) {
                    Attempt(null, connected)
                } else {
                    val value = withTimeoutOrNull(requestTimeoutMillis) { operation(requireNotNull(billingClient)) }
                    // A timed-out operation gives a null value, which becomes SERVICE_UNAVAILABLE
                    // and is therefore retried.
                    Attempt(value, value?.let(response) ?: unavailable())
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Attempt(null, unavailable())
            }
            recovery.record(stage, last.result)
            // Example with the defaults: after a NETWORK_ERROR on attempt 0 it waits 1000 ms,
            // after attempt 1 it waits 2000 ms, and the result of attempt 2 is returned with no
            // further delay.
            if (!last.result.isRetriable() || index == ATTEMPTS - 1) return last
            // Exponential backoff between attempts
            delay(retryDelayMillis * (1L shl index))
        }
        return last
    }

    fun queryProductDetails() {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            fetchProductDetails()
        }
    }

    /**
     * Updates the details and price flows from the query, and also returns the raw attempt so
     * launchPurchaseFlow can read error codes.
     */
    private suspend fun fetchProductDetails(): Attempt<BillingProductDetailsResult> {
        val products = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRO_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val attempt = request(
            "products",
            { it.billingResult },
            { it.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(listOf(products)).build()) }
        )
        // Details count only on an OK response; any failure sets both flows to null, replacing
        // previously fetched values.
        val details = attempt.value?.takeIf { attempt.result.responseCode == BillingClient.BillingResponseCode.OK }
            ?.productDetailsList
            ?.firstOrNull { it.productId == PRO_PRODUCT_ID }
        _productDetails.value = details
        _productPrice.value = details?.oneTimePurchaseOfferDetails?.formattedPrice
        // Each product the store could not return gets its status code recorded under its own
        // stage.
        attempt.value?.unfetchedProductList?.forEach {
            recovery.record("product_unfetched", BillingResult.newBuilder().setResponseCode(it.statusCode).build())
        }
        return attempt
    }

    /**
     * A null expectedRevision, used for live purchase updates, always applies; a sync passes the
     * revision it started with.
     */
    private suspend fun processPurchases(purchases: List<Purchase>, expectedRevision: Long? = null) =
        purchaseProcessingMutex.withLock {
            // Results of a query started before a newer purchase flow are stale
            if (expectedRevision != null && expectedRevision != purchaseRevision) return@withLock
            // Only purchases containing the pro product matter; others are ignored and never
            // stored.
            val relevant = purchases.filter { purchase ->
                purchase.products.contains(PRO_PRODUCT_ID)
            }
            val paidPurchases = relevant.filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            // A PENDING purchase counts only when no purchase is PURCHASED, so completed payment
            // wins over an older pending one.
            val pending = paidPurchases.isEmpty() && relevant.any {
                it.purchaseState == Purchase.PurchaseState.PENDING
            }
            // Read before applyPurchases updates the stored flag, so recovery is scheduled only
            // when pending newly becomes true, e.g. stored false and now pending.
            val shouldRecover = pending && !recovery.pendingPayment
            // Persistence runs on the IO dispatcher; the StateFlows are updated only after it
            // returns.
            withContext(Dispatchers.IO) { applyPurchases(pending, paidPurchases) }
            _isPending.value = pending
            if (shouldRecover) enqueueRecovery(true)
            if (paidPurchases.isNotEmpty()) {
                PreferenceManager.setProStatus(context, true)
                _isPurchased.value = true
                finishPurchase(true, null)
            } else if (pending) {
                finishPurchase(false, null)
            }
        }

    /**
     * Queries owned in-app purchases and feeds them through processPurchases; a failed query
     * schedules background recovery and leaves purchase state as it was.
     */
    private suspend fun syncPurchases(): BillingResult {
        // Joining an active sync means callers that overlap get the same result and the same side
        // effects happen once.
        syncJob?.takeIf { it.isActive }?.let { return it.await() }
        // LAZY start makes sure syncJob is assigned before the body runs; with immediate dispatch
        // an eager start could run the body before the field is set.
        val operation = coroutineScope.async(Dispatchers.Main.immediate, CoroutineStart.LAZY) {
            val revision = purchaseRevision
            val attempt = request(
                "restore",
                { it.billingResult },
                { it.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) }
            )
            if (attempt.result.responseCode != BillingClient.BillingResponseCode.OK) {
                enqueueRecovery(false)
            } else {
                processPurchases(attempt.value?.purchasesList.orEmpty(), revision)
            }
            // Also picks up a pro flag stored elsewhere, e.g. by a background recovery run.
            _isPurchased.value = _isPurchased.value || PreferenceManager.getProStatus(context)
            attempt.result
        }
        syncJob = operation
        operation.start()
        try {
            return operation.await()
        } finally {
            // Cleared only by the caller that started this sync and only once it has finished; a
            // cancelled awaiter leaves a still-running job for others to join.
            if (syncJob === operation && operation.isCompleted) syncJob = null
        }
    }

    /**
     * Reports the current purchased flag rather than the sync outcome, so a failed sync can still
     * report true together with an error message.
     */
    override fun checkPurchaseStatus(callback: (Boolean, String?) -> Unit) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            val result = syncPurchases()
            callback(_isPurchased.value, errorMessage(result))
            drainInBackground()
        }
    }

    /**
     * Refreshes status when the app returns to the foreground; OnForeground discards the reported
     * outcome.
     */
    fun onForeground() = checkPurchaseStatus(OnForeground)

    /**
     * A throwing scheduler is recorded rather than propagated, so callers such as processPurchases
     * are not interrupted.
     */
    private fun enqueueRecovery(newPurchase: Boolean) {
        try {
            scheduleRecovery(newPurchase)
        } catch (exception: Exception) {
            recovery.record("recovery_schedule_failed", unavailable())
        }
    }

    /**
     * Fire-and-forget; any tokens left after drainage lead to a background recovery request.
     */
    private fun drainInBackground() {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            if (!drainAcknowledgements()) enqueueRecovery(false)
        }
    }

    /**
     * Tries to acknowledge each stored token in turn and returns true only if the store is empty
     * afterwards; the mutex keeps overlapping drains from acknowledging the same token twice.
     */
    private suspend fun drainAcknowledgements(): Boolean = acknowledgementMutex.withLock {
        recovery.tokens().forEach { token ->
            val attempt = request(
                "acknowledge",
                IdentityBillingResult,
                AcknowledgeAction(token)::invoke
            )
            // Response codes other than OK and ITEM_NOT_OWNED leave the token stored for a later
            // attempt.
            when (attempt.result.responseCode) {
                BillingClient.BillingResponseCode.OK -> withContext(Dispatchers.IO) {
                    recovery.markAcknowledged(token)
                }
                // The token is dropped only when a successful query shows it no longer belongs to
                // an owned purchase; a failed query keeps it.
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    val owned = request(
                        "ack_ownership",
                        { it.billingResult },
                        {
                            it.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                            )
                        }
                    )
                    val ownedPurchases = owned.value?.purchasesList
                    if (owned.result.responseCode == BillingClient.BillingResponseCode.OK && ownedPurchases != null && ownedPurchases.none { it.purchaseToken == token }) {
                        withContext(Dispatchers.IO) { recovery.markAcknowledged(token) }
                    }
                }
            }
        }
        // Re-reads the store, so tokens added by a concurrent processPurchases also keep the
        // result false.
        recovery.tokens().isEmpty()
    }

    /**
     * Returns true only when the sync was OK, every token was acknowledged and no payment is
     * pending, which is the condition the watchdog uses to skip recoverAlreadyOwned.
     */
    internal suspend fun recoverPurchases(): Boolean = withContext(Dispatchers.Main.immediate) {
        val result = syncPurchases()
        val drained = drainAcknowledgements()
        result.responseCode == BillingClient.BillingResponseCode.OK && drained && !recovery.pendingPayment
    }

    /**
     * Runs on the main dispatcher so the purchaseCallback check and assignment cannot interleave
     * with another launch.
     */
    override fun launchPurchaseFlow(activity: Activity, callback: (Boolean, String?) -> Unit) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            // A second launch while one is active is refused with the processing message rather
            // than queued.
            if (purchaseCallback != null) {
                callback(false, context.getString(R.string.processing))
                return@launch
            }
            // Set before the inner job starts so purchase updates arriving during launch find the
            // callback.
            purchaseCallback = callback
            purchaseRequestJob = coroutineScope.launch(Dispatchers.Main.immediate) {
                // Uses cached details when present; otherwise fetches them, which also refreshes
                // the price flow.
                val details = _productDetails.value ?: fetchProductDetails().value
                    ?.productDetailsList
                    ?.firstOrNull { product -> product.productId == PRO_PRODUCT_ID }
                if (details == null) {
                    finishPurchase(false, context.getString(R.string.error_billing_unavailable))
                    return@launch
                }
                val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .build()
                // Launch goes through request, so retriable launch errors are retried with the
                // same backoff as queries.
                val result = request(
                    "purchase_launch",
                    { it },
                    { it.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build()) }
                )
                if (result.result.responseCode != BillingClient.BillingResponseCode.OK) {
                    finishPurchase(false, errorMessage(result.result))
                    return@launch
                }
                // A successful launch makes any sync already in flight stale, and arms the
                // watchdog in case no purchase update arrives.
                purchaseRevision++
                handler.postDelayed(purchaseWatchdog, USER_INTERACTION_WATCHDOG_MILLIS)
            }
        }
    }

    /**
     * Resolves an ambiguous flow state by syncing and then reporting the purchased flag, with a
     * checking-status message when nothing is owned and the sync gave no error.
     */
    private suspend fun recoverAlreadyOwned() {
        val result = syncPurchases()
        drainInBackground()
        if (purchaseCallback != null) finishPurchase(_isPurchased.value, errorMessage(result) ?: if (_isPurchased.value) null else context.getString(R.string.error_checking_purchase_status))
    }

    /**
     * The watchdog is cancelled on every finish, and the callback is cleared before it is invoked
     * so the callback may start a new flow.
     */
    private fun finishPurchase(success: Boolean, message: String?) {
        handler.removeCallbacks(purchaseWatchdog)
        purchaseCallback?.let {
            purchaseCallback = null
            it.invoke(success, message)
        }
    }

    /**
     * OK and USER_CANCELED map to null, which callers use to mean there is nothing to show.
     */
    private fun errorMessage(result: BillingResult): String? = when (result.responseCode) {
        BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.USER_CANCELED -> null
        BillingClient.BillingResponseCode.NETWORK_ERROR -> context.getString(R.string.network_error)
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> context.getString(R.string.error_service_unavailable)
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> context.getString(R.string.error_billing_unavailable)
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> context.getString(R.string.error_item_unavailable)
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> context.getString(R.string.error_developer)
        else -> context.getString(R.string.error_unknown)
    }

    /**
     * Only these codes are retried by request; anything else returns on the first attempt.
     */
    private fun BillingResult.isRetriable() = responseCode in setOf(
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.NETWORK_ERROR,
        BillingClient.BillingResponseCode.ERROR
    )

    private fun ok() = BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.OK)
        .build()

    /**
     * Used as the default failure for timeouts, exceptions, disposal and a missing client; it is
     * retriable.
     */
    private fun unavailable() = BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
        .build()

    override fun consumePurchase(purchaseToken: String, callback: (Boolean, String?) -> Unit) =
        callback(true, null)

    fun refreshProductDetails() = queryProductDetails()

    /**
     * After this, connect and request return SERVICE_UNAVAILABLE, but coroutines already launched
     * elsewhere in coroutineScope keep running.
     */
    override fun dispose() {
        disposed = true
        handler.removeCallbacks(purchaseWatchdog)
        purchaseRequestJob?.cancel()
        syncJob?.cancel()
        purchaseCallback = null
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * Runs on the IO dispatcher from processPurchases and persists the pending flag plus token
     * state for each paid purchase.
     */
    private fun applyPurchases(
        pending: Boolean,
        purchases: List<Purchase>,
    ) {
        // Written for every processed batch, so a batch with no pending purchase clears a stored
        // pending flag.
        recovery.pendingPayment = pending
        for (purchase in purchases) {
            if (purchase.isAcknowledged) {
                recovery.markAcknowledged(purchase.purchaseToken)
            } else if (recovery.add(purchase.purchaseToken)) {
                enqueueRecovery(true)
            }
        }
    }

    private suspend fun requestValue(operation: suspend (BillingClient) -> Any?): Any? {
        val c = requireNotNull(billingClient)
        return operation(c)
    }

    /**
     * Handles a purchase result directly rather than through the listener, recording it first; it
     * returns early once disposed.
     */
    internal suspend fun handlePurchasesUpdated(
        result: BillingResult,
        purchases: List<Purchase>?,
    ) {
        if (disposed) return
        recovery.record("purchase_update", result)
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val matching = purchases.orEmpty()
                    .filter { "cn.ralbelio.iwhiteboard.inapp" in it.products }
                // An OK result with no matching product triggers a sync, and the flow fails with a
                // checking-status message if the sync did not finish it.
                if (matching.isEmpty()) {
                    syncPurchases()
                    if (purchaseCallback != null) {
                        finishPurchase(
                            false,
                            context.getString(R.string.error_checking_purchase_status)
                        )
                    }
                } else {
                    // Bumped before processing so a sync already in flight discards its older view
                    // of purchases.
                    purchaseRevision += 1
                    processPurchases(matching)
                }
                drainInBackground()
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> finishPurchase(false, null)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> recoverAlreadyOwned()
            else -> finishPurchase(false, errorMessage(result))
        }
    }

    /**
     * Expects purchaseCallback to have been set already and returns silently without it; a sync
     * runs first so an owner finishes with success instead of seeing a second purchase screen.
     */
    internal suspend fun launchPurchaseFlow(activity: Activity) {
        try {
            val syncResult = syncPurchases()
            drainInBackground()
            // The sync may have finished the flow through processPurchases, in which case there is
            // nothing left to do.
            if (purchaseCallback == null) return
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

            // Launching on a finishing or destroyed activity would fail, so the flow ends with a
            // launch error instead.
            if (activity.isFinishing || activity.isDestroyed) {
                finishPurchase(false, context.getString(R.string.error_launching_purchase_flow))
                return
            }

            // Sets the offer token only when it is present and not blank.
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .also { builder ->
                    oneTimePurchaseDetails.offerToken?.takeIf { it.isNotBlank() }
                        ?.let(builder::setOfferToken)
                }
                .build()
            // Called once on the current client without request, so there is no retry; a null
            // client yields SERVICE_UNAVAILABLE.
            val launchResult = billingClient?.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
            ) ?: unavailable()
            recovery.record("launch", launchResult)
            when (launchResult.responseCode) {
                // Stop waiting for a purchase update after two minutes.
                BillingClient.BillingResponseCode.OK -> handler.postDelayed(purchaseWatchdog, 120000L)
                BillingClient.BillingResponseCode.USER_CANCELED -> finishPurchase(false, null)
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> recoverAlreadyOwned()
                else -> finishPurchase(false, errorMessage(launchResult))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (launchError: Exception) {
            finishPurchase(false, context.getString(R.string.error_launching_purchase_flow))
        }
    }

    private suspend fun watchPurchase() {
        if (purchaseCallback == null) return
        syncPurchases()
        drainInBackground()
        if (purchaseCallback != null) {
            finishPurchase(
                false,
                context.getString(R.string.error_checking_purchase_status)
            )
        }
    }

    internal class StartConnection(
        private val client: BillingClient,
        private val owner: GooglePlayBillingClient,
    ) {
        suspend operator fun invoke(): BillingResult = suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            client.startConnection(
                ConnectionListener(completed = completed, continuation = continuation, owner = owner),
            )
        }
    }

    /**
     * Turns both connection callbacks into one resume of a coroutine waiting on startConnection.
     */
    internal class ConnectionListener(
        private val completed: AtomicBoolean,
        private val continuation: CancellableContinuation<BillingResult>,
        private val owner: GooglePlayBillingClient,
    ) : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) = complete(result)
        /**
         * A disconnect before setup completes is recorded and resumes the waiter with the result
         * built here.
         */
        override fun onBillingServiceDisconnected() {
            val result = BillingResult.newBuilder().setResponseCode(-1).build()
            owner.recovery.record("disconnected", result)
            complete(result)
        }

        // Resume at most once, since both callbacks may fire for the same connection attempt.
        private fun complete(result: BillingResult) {
            if (completed.compareAndSet(false, true) && continuation.isActive) {
                continuation.resume(result)
            }
        }
    }

    internal class MarkAcknowledgedAction(
        private val owner: GooglePlayBillingClient,
        private val token: String,
    ) {
        operator fun invoke() {
            owner.recovery.markAcknowledged(token)
        }
    }

    internal class RemoveRecordAction(
        private val owner: GooglePlayBillingClient,
        private val token: String,
    ) {
        operator fun invoke() {
            owner.recovery.remove(token)
        }
    }

    // Purchase callback that ignores the outcome.
    @Suppress("unused")
    private object OnForeground : (Boolean, String?) -> Unit {
        override fun invoke(purchased: Boolean, message: String?) {
        }
    }

    /**
     * value is null whenever connection, timeout or an exception stopped the operation; result is
     * always set.
     */
    private data class Attempt<T>(val value: T?, val result: BillingResult)

    companion object {
        const val PRO_PRODUCT_ID = "cn.ralbelio.iwhiteboard.inapp"
        /**
         * Total tries per request, including the first.
         */
        private const val ATTEMPTS = 3
        // Stop waiting for a purchase update after two minutes.
        private const val USER_INTERACTION_WATCHDOG_MILLIS = 120_000L
    }
}
