package cn.ralbelio.whiteboard.ui.components

/**
 * 工具列表的显示方式
 */
enum class ToolDisplayMode {
    // 网格
    GRID,
    // 列表（图标 + 名称 + 说明）
    LIST,
    // 网格，带选中标记
    GRID_SELECTED
}
