/*
 * Unlocks the pro tier with a release code that a remote endpoint checks; the purchase flow only
 * opens the purchase website in a browser. Pro status is kept through PreferenceManager and
 * mirrored into the isPurchased StateFlow by initialize, checkPurchaseStatus and a successful
 * verifyReleaseCode. Verification runs its HTTP call on the IO dispatcher inside the injected
 * scope and folds every outcome into a (success, message, remainingUses) triple before calling
 * back.
 */
package cn.ralbelio.whiteboard.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import cn.ralbelio.whiteboard.R
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * 基于解锁码的支付平台实现。
 */
class ReleaseCodePaymentPlatform(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : PaymentPlatform {
    
    /**
     * The price is computed locally once, at construction, and nothing shown here updates it.
     */
    private val _productPrice = MutableStateFlow<String>(formatPackagePrice())
    override val productPrice: StateFlow<String> = _productPrice
    
    private val _isPurchased = MutableStateFlow(false)
    val isPurchased: StateFlow<Boolean> = _isPurchased
    
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
        
    /**
     * Both URLs share one base string resource; verification appends its API path, and purchase
     * opens the base as is.
     */
    private val verificationUrl = "${context.getString(R.string.releasecode_url)}/api/verify-code"
    private val purchaseUrl = context.getString(R.string.releasecode_url)
    
    
    override fun initialize(callback: (Boolean, String?) -> Unit) {
        // 处理旧支付平台遗留的购买状态
        LegacyPurchaseChecker.migrateAndClearLegacyPurchaseStatus(context)
        // The legacy migration runs first, so this read sees whatever the migration leaves in
        // preferences.
        val storedPro = PreferenceManager.getProStatus(context)
        _isPurchased.value = storedPro
        callback(true, null)
    }
    
    /**
     * The callback's first argument is the stored pro flag, not whether the check itself worked.
     */
    override fun checkPurchaseStatus(callback: (Boolean, String?) -> Unit) {
        val isPro = PreferenceManager.getProStatus(context)
        _isPurchased.value = isPro
        callback(isPro, null)
    }
    
    override fun launchPurchaseFlow(activity: Activity, callback: (Boolean, String?) -> Unit) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl))
            // Opens the purchase page in a separate task rather than on top of this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            callback(true, null)
        } catch (e: Exception) {
            Timber.e(e, "无法打开购买网站")
            // For example, if no installed app handles ACTION_VIEW for the URL, startActivity
            // throws and the failure is reported here.
            callback(false, context.getString(R.string.cannot_open_purchase_website))
        }
    }
    
    fun verifyReleaseCode(code: String, callback: (Boolean, String?) -> Unit) {
        // A blank code such as "   " is rejected locally, without a network request.
        if (code.isBlank()) {
            callback(false, context.getString(R.string.please_enter_code))
            return
        }
        
        coroutineScope.launch {
            try {
                // Uri.encode escapes the code for the query string, so "A B" is sent as "A%20B".
                val result = withContext(Dispatchers.IO) {
                    // 向后端发送验证请求
                    val request = Request.Builder()
                        .url("$verificationUrl?code=${Uri.encode(code)}")
                        .build()
                    
                    try {
                        val response = httpClient.newCall(request).execute()
                        val responseBody = response.body?.string()
                        
                        // A non-2xx status or a missing body is reported as verification_failed,
                        // while malformed JSON throws and ends in the network_error branch below.
                        if (response.isSuccessful && responseBody != null) {
                            val jsonResponse = JSONObject(responseBody)
                            // Missing keys fall back to false, "" and 0, so a success reply
                            // without remainingUses gets the last-use message.
                            val success = jsonResponse.optBoolean("success", false)
                            val message = jsonResponse.optString("message", "")
                            val remainingUses = jsonResponse.optInt("remainingUses", 0)
                            
                            Triple(success, message, remainingUses)
                        } else {
                            Triple(false, context.getString(R.string.verification_failed), 0)
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "验证解锁码时出错")
                        Triple(false, context.getString(R.string.network_error), 0)
                    }
                }
                
                val (success, serverMessage, remainingUses) = result
                
                // Pro status is updated and persisted only on success; a failure leaves the
                // earlier state untouched.
                if (success) {
                    _isPurchased.value = true
                    PreferenceManager.setProStatus(context, true)
                    
                    // 构建成功消息
                    val successMessage = if (remainingUses > 0) {
                        // remainingUses 3 selects this formatted message, and 0 or a negative
                        // count selects the last-use one.
                        context.getString(R.string.verification_successful_with_remaining, remainingUses)
                    } else {
                        context.getString(R.string.verification_successful_last_use)
                    }
                    
                    callback(true, successMessage)
                } else {
                    callback(false, serverMessage)
                }
            } catch (e: Exception) {
                // Catches errors outside the inner network block, such as those from the
                // preference write or string formatting.
                Timber.e(e, "验证解锁码过程中发生错误")
                callback(false, context.getString(R.string.error_occurred))
            }
        }
    }
    
    override fun dispose() {
        // 没有需要清理的资源
    }
    
    /**
     * Unlock state is purely local, so nothing needs consuming and this always reports success.
     */
    override fun consumePurchase(purchaseToken: String, callback: (Boolean, String?) -> Unit) {
        // 基于本地解锁码和SharedPreferences的解锁状态，不需要服务器端消耗操作
        callback(true, null)
    }

    private fun formatPackagePrice(): String {
        val currency = "cny".uppercase()
        // "cny" uppercased gives "CNY", and Locale.US forces a dot decimal, so the result is "CNY
        // 29.00".
        val displayPrice = String.format(Locale.US, "%.2f", 29.0)
        return "$currency $displayPrice"
    }
}
