package cn.ralbelio.whiteboard.ui.imagecrop

/**
 * 水平对齐方式。
 * - START: 靠左对齐
 * - CENTER: 居中对齐
 * - END: 靠右对齐
 */
internal enum class HorizontalAlignment {
    /**
     * Reordering these constants changes their ordinal values and compareTo results.
     */
    START, CENTER, END
}
