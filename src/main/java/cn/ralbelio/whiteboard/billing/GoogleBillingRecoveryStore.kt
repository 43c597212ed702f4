/*
 * Keeps purchase tokens awaiting acknowledgement, a pending-payment flag and a rolling diagnostic
 * log in a private SharedPreferences file, so they outlast restarts. Token and log updates take
 * one lock shared by all instances. Tokens acknowledged in this process are also held in memory,
 * so add refuses them even after they leave storage. Token writes use commit, which blocks until
 * the disk write finishes.
 */
package cn.ralbelio.whiteboard.billing

import android.content.Context
import com.android.billingclient.api.BillingResult
import org.json.JSONArray

class GoogleBillingRecoveryStore(context: Context) {
    private val prefs = context.getSharedPreferences(
        "google_billing_recovery",
        Context.MODE_PRIVATE
    )
    /**
     * Memory only, so after a restart an acknowledged token can be added again.
     */
    private val acknowledgedThisSession = mutableSetOf<String>()

    fun tokens(): Set<String> = synchronized(lock) {
        // The set that getStringSet returns must not be modified, hence the copy, and the empty
        // default keeps it non-null.
        prefs.getStringSet(KEY_TOKENS, emptySet())!!.toSet()
    }

    /**
     * Returns true only when the token is newly stored, and false for tokens already saved or
     * acknowledged this session.
     */
    fun add(token: String): Boolean = synchronized(lock) {
        if (token in acknowledgedThisSession) return false
        val current = tokens()
        if (current.contains(token)) return false
        persist(prefs.edit().putStringSet(KEY_TOKENS, current + token).commit())
        true
    }

    fun remove(token: String) = synchronized(lock) {
        persist(prefs.edit().putStringSet(KEY_TOKENS, tokens() - token).commit())
    }

    /**
     * Records the token in memory before removing it, so a later add of the same token is refused.
     */
    fun markAcknowledged(token: String) = synchronized(lock) {
        acknowledgedThisSession += token
        remove(token)
    }

    var pendingPayment: Boolean
        get() = prefs.getBoolean(KEY_PENDING_PAYMENT, false)
        set(value) {
            persist(prefs.edit().putBoolean(KEY_PENDING_PAYMENT, value).commit())
        }

    /**
     * Logs the entry and keeps the newest 50: with 60 stored, the loop copies indexes 11 to 59,
     * and the new entry makes 50.
     */
    fun record(stage: String, result: BillingResult) = synchronized(lock) {
        val entry = "${System.currentTimeMillis()} $stage code=${result.responseCode} " +
                "sub=${result.onPurchasesUpdatedSubResponseCode}"
        android.util.Log.i("WhiteboardBilling", entry)
        // Stored text that cannot be parsed becomes an empty array, dropping the old entries.
        val existing = runCatching {
            JSONArray(prefs.getString(KEY_DIAGNOSTICS, "[]"))
        }.getOrDefault(JSONArray())
        val entries = JSONArray()
        for (index in maxOf(0, existing.length() - 49) until existing.length()) {
            entries.put(existing.getString(index))
        }
        entries.put(entry)
        // apply writes in the background, unlike the blocking token writes.
        prefs.edit().putString(KEY_DIAGNOSTICS, entries.toString()).apply()
    }

    private fun persist(saved: Boolean) {
        if (!saved) android.util.Log.e(
            "WhiteboardBilling",
            "Recovery data could not be written to disk"
        )
    }

    companion object {
        /**
         * Held in the companion, so separate stores on the same file take turns with their
         * updates.
         */
        private val lock = Any()
        private const val KEY_TOKENS = "acknowledgements"
        private const val KEY_PENDING_PAYMENT = "pending_payment"
        private const val KEY_DIAGNOSTICS = "diagnostics"
    }
}
