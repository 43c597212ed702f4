/*
 * Keeps billing state in one private SharedPreferences file: the pro flag, a stable per-install
 * ID, a pending Stripe purchase, the last release code and a cached Stripe price. Each method
 * reopens the file by PREF_NAME and writes with apply. Those writes reach disk asynchronously but
 * are visible to later reads in the same process at once. Reads fall back to false or null when a
 * key was never written. LegacyPurchaseChecker also sets the pro flag through setProStatus.
 */
package cn.ralbelio.whiteboard.billing

import android.content.Context

import java.util.UUID

/**
 * 偏好设置管理器
 */
object PreferenceManager {
    private const val PREF_NAME = "whiteboard_billing_prefs"
    private const val KEY_PRO_STATUS = "is_pro_user"
    private const val KEY_STRIPE_PURCHASE_ID = "stripe_purchase_id"
    private const val KEY_STRIPE_SESSION_ID = "stripe_session_id"
    private const val KEY_LAST_RELEASE_CODE = "last_release_code"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_STRIPE_PRICE_CENTS = "stripe_price_cents"
    private const val KEY_STRIPE_CURRENCY = "stripe_currency"
    private const val KEY_STRIPE_PRICE_FETCHED_AT = "stripe_price_fetched_at"
    
    /**
     * 设置购买状态
     */
    fun setProStatus(context: Context, isPro: Boolean) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_PRO_STATUS, isPro).apply()
    }
    
    /**
     * 获取购买状态
     */
    fun getProStatus(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install is not pro until something sets the flag.
        return prefs.getBoolean(KEY_PRO_STATUS, false)
    }

    /**
     * Returns the stored ID when it is not blank; otherwise it generates a random UUID and stores
     * it. Later calls then return that same value for as long as the preferences file keeps it.
     */
    fun getOrCreateInstallId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val existingInstallId = prefs.getString(KEY_INSTALL_ID, null)
        if (!existingInstallId.isNullOrBlank()) {
            return existingInstallId
        }

        val installId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, installId).apply()
        return installId
    }

    /**
     * Both values are written in one edit, so they are applied together. A null sessionId removes
     * the session key instead of storing a value.
     */
    fun setPendingStripePurchase(context: Context, purchaseId: String, sessionId: String?) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_STRIPE_PURCHASE_ID, purchaseId)
            .putString(KEY_STRIPE_SESSION_ID, sessionId)
            .apply()
    }

    @Suppress("unused")
    fun getPendingStripePurchaseId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_STRIPE_PURCHASE_ID, null)
    }

    /**
     * Removes both keys in one edit, matching the paired write in setPendingStripePurchase.
     */
    fun clearPendingStripePurchase(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(KEY_STRIPE_PURCHASE_ID)
            .remove(KEY_STRIPE_SESSION_ID)
            .apply()
    }

    @Suppress("unused")
    fun setLastReleaseCode(context: Context, code: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LAST_RELEASE_CODE, code).apply()
    }

    @Suppress("unused")
    fun getLastReleaseCode(context: Context): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LAST_RELEASE_CODE, null)
    }

    /**
     * Currency is stored lowercased, so input such as "USD" passes the three-letter lowercase
     * check in getStripePricing. fetchedAt defaults to the current time in milliseconds.
     */
    fun setStripePricing(context: Context, priceCents: Int, currency: String, fetchedAt: Long = System.currentTimeMillis()) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(KEY_STRIPE_PRICE_CENTS, priceCents)
            .putString(KEY_STRIPE_CURRENCY, currency.lowercase())
            .putLong(KEY_STRIPE_PRICE_FETCHED_AT, fetchedAt)
            .apply()
    }

    @Suppress("unused")
    fun getStripePricing(context: Context): StripePricingSnapshot? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Returns null when no price has ever been cached.
        if (!prefs.contains(KEY_STRIPE_PRICE_CENTS)) return null

        val priceCents = prefs.getInt(KEY_STRIPE_PRICE_CENTS, 0)
        val currency = prefs.getString(KEY_STRIPE_CURRENCY, null)?.lowercase()
        // Rejects the snapshot unless the currency is exactly three lowercase letters and the
        // price is positive. For example, 499 with "usd" passes, while 0 cents or "us" returns
        // null.
        if (currency == null || !currency.matches(Regex("^[a-z]{3}$")) || priceCents <= 0) return null

        return StripePricingSnapshot(
            priceCents = priceCents,
            currency = currency,
            fetchedAt = prefs.getLong(KEY_STRIPE_PRICE_FETCHED_AT, 0L)
        )
    }

}
