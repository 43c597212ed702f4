package cn.ralbelio.whiteboard.ui.imagecrop

/**
 * 垂直对齐方式。
 * - TOP: 靠上对齐
 * - CENTER: 居中对齐
 * - BOTTOM: 靠下对齐
 */
internal enum class VerticalAlignment {
    /**
     * Declaration order sets ordinal, so TOP sorts before CENTER and BOTTOM.
     */
    TOP, CENTER, BOTTOM
}
