package cn.ralbelio.whiteboard.billing

/**
 * 拉起 Checkout 时返回的订单上下文。
 */
data class StripeCheckoutStartResult(
    val success: Boolean,
    val purchaseId: String? = null,
    val releaseCode: String? = null,
    val message: String? = null
)
