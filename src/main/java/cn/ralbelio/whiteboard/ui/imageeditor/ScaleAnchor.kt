/*
 * Two choices for what stays fixed: the top-left corner or the center.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

/**
 * 定义组件在缩放时的锚点
 */
enum class ScaleAnchor {
    TopLeft,
    Center
}
