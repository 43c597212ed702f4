/*
 * Sells the app's unlock through a web checkout whose backend hands out release codes, and keeps
 * price, purchase and pending-purchase state in local preferences. The price comes from the
 * backend's health endpoint, where it is checked, cached and formatted into productPrice. If the
 * price cannot be fetched, the cached copy is used. startCheckout sends the price with install
 * details and either gets a release code back at once or opens the returned checkout URL. When it
 * opens a URL, it first records the purchase id as pending. claimPendingUnlock later asks the
 * backend for that id's release code. isPurchased is set only from the cached pro status, never
 * from a claim.
 */
package cn.ralbelio.whiteboard.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent
import cn.ralbelio.whiteboard.R
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

class StripeReleaseCodePaymentPlatform(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : PaymentPlatform {

    /**
     * Seeded from the cached pricing at construction, so a price can show before any network call.
     * It stays null until a valid snapshot has been cached.
     */
    private val _productPrice = MutableStateFlow<String?>(formatCachedPrice())
    override val productPrice: StateFlow<String?> = _productPrice

    private val _isPurchased = MutableStateFlow(false)
    val isPurchased: StateFlow<Boolean> = _isPurchased

    /**
     * Every call on this client uses the blocking execute, so callers must already be on
     * Dispatchers.IO; each timeout caps a stalled backend at 30 seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Trimming the trailing slash avoids a double slash when API paths are appended. The base is
     * the R.string.unlock_api_url setting.
     */
    private val apiBaseUrl = context.getString(R.string.unlock_api_url).trimEnd('/')
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    override fun initialize(callback: (Boolean, String?) -> Unit) {
        // The legacy migration runs before the pro status is read, so the read sees whatever that
        // call leaves behind.
        LegacyPurchaseChecker.migrateAndClearLegacyPurchaseStatus(context)
        val cachedStatus = PreferenceManager.getProStatus(context)
        _isPurchased.value = cachedStatus
        // The price is only refreshed for users without the unlock. The callback below fires at
        // once with true and does not wait for that refresh.
        if (!cachedStatus) {
            refreshProductPrice()
        }
        callback(true, null)
    }

    /**
     * Reads only the locally cached pro status with no network call, and reports it as both the
     * result and the new isPurchased value.
     */
    override fun checkPurchaseStatus(callback: (Boolean, String?) -> Unit) {
        val isPurchased = PreferenceManager.getProStatus(context)
        _isPurchased.value = isPurchased
        callback(isPurchased, null)
    }

    override fun launchPurchaseFlow(activity: Activity, callback: (Boolean, String?) -> Unit) {
        startCheckout(activity) { result ->
            callback(result.success, result.message)
        }
    }

    /**
     * A fresh purchaseId is made on each call, so a retried checkout never reuses an earlier id.
     * The callback runs on coroutineScope's dispatcher once the IO work returns.
     */
    fun startCheckout(activity: Activity, callback: (StripeCheckoutStartResult) -> Unit) {
        val installId = PreferenceManager.getOrCreateInstallId(context)
        val purchaseId = "wb_${UUID.randomUUID()}"

        coroutineScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    // A live fetch is tried first so the checkout carries the current price; the
                    // cache is used only when that fetch yields nothing.
                    val pricing = fetchAndCachePricing() ?: getCachedPricing()
                    if (pricing == null) {
                        return@withContext StripeCheckoutStartResult(
                            success = false,
                            purchaseId = null,
                            message = context.getString(R.string.stripe_unlock_start_failed)
                        )
                    }

                    // The server is sent the same priceCents and currency that the UI shows, for
                    // example 499 and "usd".
                    val payload = JSONObject()
                        .put("purchaseId", purchaseId)
                        .put("installId", installId)
                        .put("appPackage", context.packageName)
                        .put("appVersion", appVersionName())
                        .put("locale", Locale.getDefault().toLanguageTag())
                        .put("priceCents", pricing.priceCents)
                        .put("currency", pricing.currency)

                    val request = Request.Builder()
                        .url("$apiBaseUrl/api/stripe/create-checkout-session")
                        .header("Accept-Language", Locale.getDefault().toLanguageTag())
                        .post(payload.toString().toRequestBody(jsonMediaType))
                        .build()

                    // execute blocks the thread, which is why this runs inside the IO context.
                    val response = httpClient.newCall(request).execute()
                    val body = response.body?.string()
                    // A non-2xx status or an empty body ends here with the generic start-failure
                    // message, and no JSON is parsed.
                    if (!response.isSuccessful || body.isNullOrBlank()) {
                        return@withContext StripeCheckoutStartResult(
                            success = false,
                            purchaseId = null,
                            message = context.getString(R.string.stripe_unlock_start_failed)
                        )
                    }

                    // Malformed JSON throws here, and the catch below reports it as a network
                    // error.
                    val json = JSONObject(body)
                    val success = json.optBoolean("success", false)
                    val checkoutUrl = json.optString("checkoutUrl", "")
                    val sessionId = json.optNullableString("sessionId")
                    val releaseCode = json.optNullableString("releaseCode")
                    // A release code returned directly wins over any checkoutUrl: no browser opens
                    // and nothing is marked pending.
                    if (success && !releaseCode.isNullOrBlank()) {
                        PreferenceManager.setLastReleaseCode(context, releaseCode)
                        return@withContext StripeCheckoutStartResult(
                            success = true,
                            purchaseId = purchaseId,
                            releaseCode = releaseCode,
                            message = context.getString(R.string.stripe_unlock_code_ready)
                        )
                    }

                    // When the server gives no checkout URL, its own "message" is shown if
                    // present, otherwise the local start-failure text.
                    if (!success || checkoutUrl.isBlank()) {
                        return@withContext StripeCheckoutStartResult(
                            success = false,
                            purchaseId = null,
                            message = json.optString(
                                "message",
                                context.getString(R.string.stripe_unlock_start_failed)
                            )
                        )
                    }

                    // The pending id is saved before the browser opens, so claimPendingUnlock can
                    // find it after the user comes back.
                    PreferenceManager.setPendingStripePurchase(context, purchaseId, sessionId)
                    // The checkout page is opened on the main thread, and the coroutine then
                    // returns to the IO context to build the result.
                    withContext(Dispatchers.Main) {
                        openCheckout(activity, checkoutUrl)
                    }

                    StripeCheckoutStartResult(
                        success = true,
                        purchaseId = purchaseId,
                        message = context.getString(R.string.stripe_checkout_opened)
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Failed to start Stripe checkout")
                    StripeCheckoutStartResult(
                        success = false,
                        purchaseId = null,
                        message = context.getString(R.string.network_error)
                    )
                }
            }
            callback(result)
        }
    }

    /**
     * Runs in the background and discards the snapshot; its only visible effect is an updated
     * productPrice when the fetch succeeds.
     */
    fun refreshProductPrice() {
        coroutineScope.launch(Dispatchers.IO) {
            fetchAndCachePricing()
        }
    }

    fun claimPendingUnlock(callback: (StripeClaimResult) -> Unit) {
        val purchaseId = PreferenceManager.getPendingStripePurchaseId(context)
        // With no pending id, this reports "not_found" at once on the caller's thread and makes no
        // network call.
        if (purchaseId.isNullOrBlank()) {
            callback(
                StripeClaimResult(
                    success = false,
                    status = "not_found",
                    message = context.getString(R.string.no_pending_stripe_purchase)
                )
            )
            return
        }
        claimUnlock(purchaseId, callback)
    }

    /**
     * Blank ids are ignored. The session id is stored as null, since a deep link supplies only the
     * purchase id.
     */
    fun setPendingPurchaseFromDeepLink(purchaseId: String) {
        if (purchaseId.isNotBlank()) {
            PreferenceManager.setPendingStripePurchase(context, purchaseId, null)
        }
    }

    fun clearPendingPurchase() {
        PreferenceManager.clearPendingStripePurchase(context)
    }

    /**
     * The backend is polled by purchase id and install id together. The callback gets the server's
     * status, or "error" on any HTTP, parse or network failure.
     */
    private fun claimUnlock(purchaseId: String, callback: (StripeClaimResult) -> Unit) {
        val installId = PreferenceManager.getOrCreateInstallId(context)
        coroutineScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    // Both ids are URI-encoded so that any reserved characters in them cannot
                    // break the query string.
                    val url = "$apiBaseUrl/api/stripe/claim-unlock" +
                            "?purchase_id=${Uri.encode(purchaseId)}" +
                            "&install_id=${Uri.encode(installId)}"
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()
                    val response = httpClient.newCall(request).execute()
                    val body = response.body?.string()
                    if (!response.isSuccessful || body.isNullOrBlank()) {
                        return@withContext StripeClaimResult(
                            success = false,
                            status = "error",
                            message = context.getString(R.string.stripe_unlock_check_failed)
                        )
                    }

                    val json = JSONObject(body)
                    val success = json.optBoolean("success", false)
                    // A missing "status" field is treated as "error".
                    val status = json.optString("status", "error")
                    val releaseCode = json.optNullableString("releaseCode")
                    val message = json.optNullableString("message")

                    // The code is saved only for a paid, successful response that carries a code.
                    // For example, success=true with status "paid" but no releaseCode falls
                    // through to the result below.
                    if (success && status == "paid" && !releaseCode.isNullOrBlank()) {
                        PreferenceManager.setLastReleaseCode(context, releaseCode)
                        return@withContext StripeClaimResult(
                            success = true,
                            status = status,
                            releaseCode = releaseCode,
                            message = message
                        )
                    }

                    // The server's success flag and status are passed through with no release
                    // code, so callers must check the status as well as success.
                    StripeClaimResult(
                        success = success,
                        status = status,
                        releaseCode = null,
                        message = message
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Failed to claim Stripe unlock")
                    StripeClaimResult(
                        success = false,
                        status = "error",
                        message = context.getString(R.string.network_error)
                    )
                }
            }
            callback(result)
        }
    }

    /**
     * A Custom Tab is tried first. Any exception falls back to a plain ACTION_VIEW intent, and a
     * second failure is only logged.
     */
    private fun openCheckout(activity: Activity, checkoutUrl: String) {
        try {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(activity, Uri.parse(checkoutUrl))
        } catch (_: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Timber.e(e, "Failed to open Stripe checkout")
            }
        }
    }

    /**
     * API 33 and above use the PackageInfoFlags overload and older releases use the int-flag form.
     * Any failure returns "" so the checkout payload can still be built.
     */
    private fun appVersionName(): String {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Returns null, leaving the cache and productPrice untouched, on HTTP failure, an empty body,
     * a missing "pricing" object, invalid values or any exception. Only a valid snapshot is cached
     * and published.
     */
    private fun fetchAndCachePricing(): StripePricingSnapshot? {
        return try {
            val request = Request.Builder()
                .url("$apiBaseUrl/api/health")
                .get()
                .build()

            val response = httpClient.newCall(request).execute()
            val body = response.body?.string()
            if (!response.isSuccessful || body.isNullOrBlank()) {
                return null
            }

            val json = JSONObject(body)
            val pricing = json.optJSONObject("pricing") ?: return null
            val priceCents = pricing.optInt("defaultPriceCents", 0)
            // The currency is lowercased and stripped of non-letters, so " USD " becomes "usd" and
            // "u.s.d" also becomes "usd".
            val currency = pricing.optString("defaultCurrency", "")
                .lowercase(Locale.US)
                .replace(Regex("[^a-z]"), "")

            // A price of zero or less, or a currency that is not exactly three letters after
            // cleaning, is rejected. For example, "usdollars" fails the check.
            if (priceCents <= 0 || !currency.matches(Regex("^[a-z]{3}$"))) {
                return null
            }

            // fetchedAt is the wall-clock time in milliseconds, stored with the price and
            // currency.
            val snapshot = StripePricingSnapshot(priceCents, currency, System.currentTimeMillis())
            PreferenceManager.setStripePricing(
                context,
                snapshot.priceCents,
                snapshot.currency,
                snapshot.fetchedAt
            )
            // MutableStateFlow can be set from this IO thread, so collectors see the new price
            // without switching to the main thread.
            _productPrice.value = formatPrice(snapshot)
            snapshot
        } catch (e: Exception) {
            Timber.e(e, "Failed to fetch Stripe pricing")
            null
        }
    }

    private fun getCachedPricing(): StripePricingSnapshot? {
        return PreferenceManager.getStripePricing(context)
    }

    private fun formatCachedPrice(): String? {
        return getCachedPricing()?.let(::formatPrice)
    }

    /**
     * The currency code is uppercased. Amounts in most currencies are divided by 100 to two
     * decimals, so 499 "usd" becomes "USD 4.99", while 500 "jpy" stays "JPY 500". Locale.US keeps
     * the decimal point a dot.
     */
    private fun formatPrice(pricing: StripePricingSnapshot): String {
        val currency = pricing.currency.uppercase(Locale.US)
        val amount = if (pricing.currency in ZERO_DECIMAL_CURRENCIES) {
            pricing.priceCents.toString()
        } else {
            String.format(Locale.US, "%.2f", pricing.priceCents / 100.0)
        }
        return "$currency $amount"
    }

    /**
     * A missing key, a JSON null or a blank value all give Kotlin null. Checking isNull first
     * keeps a JSON null away from optString.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        return if (has(name) && !isNull(name)) {
            optString(name).takeIf { it.isNotBlank() }
        } else {
            null
        }
    }

    /**
     * Reports success straight away with no network or storage work, since this platform has no
     * purchase token to consume.
     */
    override fun consumePurchase(purchaseToken: String, callback: (Boolean, String?) -> Unit) {
        callback(true, null)
    }

    override fun dispose() = Unit

    companion object {
        // Currencies whose amounts are shown as whole units rather than divided by 100
        private val ZERO_DECIMAL_CURRENCIES = setOf(
            "bif",
            "clp",
            "djf",
            "gnf",
            "jpy",
            "kmf",
            "krw",
            "mga",
            "pyg",
            "rwf",
            "ugx",
            "vnd",
            "vuv",
            "xaf",
            "xof",
            "xpf"
        )
    }
}
