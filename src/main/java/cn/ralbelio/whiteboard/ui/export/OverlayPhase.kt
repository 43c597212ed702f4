package cn.ralbelio.whiteboard.ui.export

/**
 * 导出时叠加层（文字/图片）阶段。
 *
 * @property LOCKED_UNDER_CANVAS 叠加层位于画布之下。
 * @property FLOATING_OVER_CANVAS 叠加层浮于画布之上。
 */
enum class OverlayPhase {
    /**
     * Reordering these constants changes their ordinal values.
     */
    LOCKED_UNDER_CANVAS,
    FLOATING_OVER_CANVAS
}
