package cn.ralbelio.whiteboard.billing

import android.app.Activity

import kotlinx.coroutines.flow.StateFlow

/**
 * 支付平台接口
 */
@Suppress("unused")
interface PaymentPlatform {
    /**
     * 初始化支付平台
     */
    fun initialize(callback: (Boolean, String?) -> Unit)
    
    /**
     * 检查购买状态
     */
    fun checkPurchaseStatus(callback: (Boolean, String?) -> Unit)
    
    /**
     * 启动购买流程
     */
    fun launchPurchaseFlow(activity: Activity, callback: (Boolean, String?) -> Unit)

    /**
     * 消费购买
     */
    fun consumePurchase(purchaseToken: String, callback: (Boolean, String?) -> Unit)

    /**
     * 商品价格
     */
    val productPrice: StateFlow<String?>
    
    /**
     * 销毁支付平台
     */
    fun dispose()
}
