package cn.ralbelio.whiteboard.billing

/**
 * 记录远程价格同步结果。
 */
data class StripePricingSnapshot(
    val priceCents: Int,
    val currency: String,
    val fetchedAt: Long
)
