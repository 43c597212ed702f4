package cn.ralbelio.whiteboard.billing

/**
 * 后端认领请求结果的本地模型。
 */
data class StripeClaimResult(
    val success: Boolean,
    val status: String,
    val releaseCode: String? = null,
    val message: String? = null
)
