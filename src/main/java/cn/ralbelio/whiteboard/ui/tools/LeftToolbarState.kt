package cn.ralbelio.whiteboard.ui.tools

/**
 * 左侧工具栏状态数据类
 * @param isFocused 焦点模式状态
 */
data class LeftToolbarState(
    // 焦点模式状态
    val isFocused: Boolean = false
)
