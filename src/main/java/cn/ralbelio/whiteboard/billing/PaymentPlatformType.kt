/*
 * Lists the payment backends a platform can be built for, with NONE for no usable backend.
 */
package cn.ralbelio.whiteboard.billing

/**
 * 支付平台类型
 */
@Suppress("unused")
enum class PaymentPlatformType {
    GOOGLE_PLAY,
    XIAOMI,
    HUAWEI,
    STRIPE,
    RELEASECODE,
    NONE
}
