/*
 * Chooses a PaymentPlatform implementation from the user's selected type and returns it paired
 * with the type actually used, which can differ from the selection. createPaymentPlatform returns
 * RELEASECODE straight away; otherwise detectAvailablePlatform maps the selection. GOOGLE_PLAY
 * stays only when isGooglePlayServicesAvailable passes and falls back to RELEASECODE otherwise,
 * STRIPE stays, and every other type becomes NONE. Any exception while building the platform
 * yields NONE with DummyPaymentPlatform. showGooglePlayServicesGuide is a separate dialog that
 * sends the user toward installing the services.
 */
package cn.ralbelio.whiteboard.billing

import android.app.Activity
import android.content.Context
import android.os.Build

import cn.ralbelio.whiteboard.R

import kotlinx.coroutines.CoroutineScope

/**
 * 支付平台工厂类
 */
object PaymentPlatformFactory {

    /**
     * 创建支付平台
     */
    @Suppress("unused")
    fun createPaymentPlatform(context: Context, coroutineScope: CoroutineScope, selectedPaymentPlatformType: PaymentPlatformType): Pair<PaymentPlatformType, PaymentPlatform> {
        // 如果用户选择了激活码模式，直接返回激活码支付平台
        if (selectedPaymentPlatformType == PaymentPlatformType.RELEASECODE) {
            // Returns before detection, so a release-code selection never runs the package checks.
            return PaymentPlatformType.RELEASECODE to ReleaseCodePaymentPlatform(context, coroutineScope)
        }
        
        // For example, GOOGLE_PLAY on a device without the Play Store yields RELEASECODE, while
        // XIAOMI or HUAWEI yield NONE here. The XIAOMI and HUAWEI branches below are therefore
        // reached only if detectAvailablePlatform returns those values.
        val platformType = detectAvailablePlatform(context, selectedPaymentPlatformType)
        
        // If a constructor throws, the catch takes over, and the caller receives NONE with
        // DummyPaymentPlatform instead of the exception.
        return try {
            when (platformType) {
                PaymentPlatformType.GOOGLE_PLAY -> {
                    PaymentPlatformType.GOOGLE_PLAY to GooglePlayBillingClient(context, coroutineScope)
                }
                PaymentPlatformType.XIAOMI -> {
                    // 小米支付，暂时返回占位
                    PaymentPlatformType.XIAOMI to DummyPaymentPlatform()
                }
                PaymentPlatformType.HUAWEI -> {
                    // 华为支付，暂时返回占位
                    PaymentPlatformType.HUAWEI to DummyPaymentPlatform()
                }
                PaymentPlatformType.STRIPE -> {
                    PaymentPlatformType.STRIPE to StripeReleaseCodePaymentPlatform(context, coroutineScope)
                }
                PaymentPlatformType.RELEASECODE -> {
                    PaymentPlatformType.RELEASECODE to ReleaseCodePaymentPlatform(context, coroutineScope)
                }
                else -> {
                    // Covers NONE, the only value left after the named branches.
                    PaymentPlatformType.NONE to DummyPaymentPlatform()
                }
            }
        } catch (e: Exception) {
            // 出错时返回虚拟支付平台
            PaymentPlatformType.NONE to DummyPaymentPlatform()
        }
    }

    /**
     * 检测可用的支付平台类型
     */
    private fun detectAvailablePlatform(context: Context, selectedPaymentPlatformType: PaymentPlatformType): PaymentPlatformType {
        // 如果用户选择了 Google 支付，检查是否可用
        if (selectedPaymentPlatformType == PaymentPlatformType.GOOGLE_PLAY) {
            // Only the GOOGLE_PLAY selection consults device capabilities; STRIPE is returned
            // without any check.
            return if (isGooglePlayServicesAvailable(context)) {
                PaymentPlatformType.GOOGLE_PLAY
            } else {
                PaymentPlatformType.RELEASECODE // Google 支付不可用时回退到激活码
            }
        } else if (selectedPaymentPlatformType == PaymentPlatformType.STRIPE) {
            return PaymentPlatformType.STRIPE
        }
        
        return PaymentPlatformType.NONE
    }

    /**
     * 检查设备是否安装了 Google Play 服务和 Play 商店
     */
    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        // All three checks must pass: both packages are installed, and some activity handles the
        // market link. getPackageInfo throws NameNotFoundException for a missing package, and the
        // catch turns that into false, so the null comparisons below act only as a second guard.
        try {
            // 检查是否安装了 Google Play 服务
            val googlePlayPackage = context.packageManager.getPackageInfo("com.google.android.gms", 0)
            val playStorePackage = context.packageManager.getPackageInfo("com.android.vending", 0)
            
            // 检查是否可以打开 Play Store
            val intent = android.content.Intent(
                android.content.Intent.ACTION_VIEW, 
                android.net.Uri.parse("market://details?id=com.google.android.gms")
            )
            // An empty list means no installed activity can open the market scheme. In that case
            // Google payment is treated as unavailable even when both packages exist.
            val activities = context.packageManager.queryIntentActivities(intent, 0)
            
            // 如果 Google Play 服务和 Play 商店都存在，且可以打开商店，则认为 Google 支付可用
            return googlePlayPackage != null && playStorePackage != null && activities.isNotEmpty()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * 显示 Google Play 服务缺失提示
     */
    fun showGooglePlayServicesGuide(activity: Activity) {
        // The positive button tries three steps in order: the Play Store app, then a browser via
        // the https link, then an error dialog. Each step runs only when the previous
        // startActivity throws.
        android.app.AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.need_google_play_services))
            .setMessage(activity.getString(R.string.need_google_play_services_message))
            .setPositiveButton(activity.getString(R.string.install_update)) { _, _ ->
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                    intent.data = android.net.Uri.parse("market://details?id=com.google.android.gms")
                    // Restricting the intent to the Play Store package makes startActivity throw
                    // when that app cannot handle it, which triggers the browser fallback.
                    intent.setPackage("com.android.vending")
                    activity.startActivity(intent)
                } catch (_: Exception) {
                    // 如果无法打开 Play 商店，则直接打开浏览器
                    try {
                        activity.startActivity(
                            android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")
                            )
                        )
                    } catch (_: Exception) {
                        android.app.AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.cannot_open_download_page))
                            .setMessage(activity.getString(R.string.cannot_open_google_play_services_page))
                            .setPositiveButton(activity.getString(R.string.confirm), null)
                            .show()
                    }
                }
            }
            .setNegativeButton(activity.getString(R.string.cancel), null)
            .show()
    }
    
    /**
     * 检查是否为小米设备（MIUI）
     */
    private fun isMiuiDevice(): Boolean {
        try {
            // Reads the MIUI version property by reflection. A missing or empty property, or any
            // reflection failure, gives false.
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            val result = get.invoke(null, "ro.miui.ui.version.name") as String
            return result.isNotEmpty()
        } catch (ignored: Exception) {}
        return false
    }

    /**
     * 检查是否为华为设备
     */
    private fun isHuaweiDevice(): Boolean {
        // Compares only the manufacturer string, ignoring case; devices reporting any other
        // manufacturer do not match.
        return Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    }
}
