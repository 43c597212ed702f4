package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.ui.graphics.Color

/**
 * 底部工具栏状态数据类
 * 
 * @param quickColors 快捷颜色列表
 * @param selectedColorIndex 当前选中的颜色索引
 * @param quickStrokeWidths 快捷笔宽列表
 * @param selectedStrokeWidthIndex 当前选中的笔宽索引
 */
data class BottomToolbarState(
    // 快捷颜色列表
    var quickColors: List<Color> = listOf(
        Color.Black,
        Color.Red,
        Color.Blue,
        Color.Green
    ),
    // 快捷笔宽列表
    var quickStrokeWidths: List<Float> = listOf(2f, 4f, 6f),
    // 选中的颜色索引
    var selectedColorIndex: Int = 1,
    // 选中的笔宽索引
    var selectedStrokeWidthIndex: Int = 0,
    // 最后一个颜色位置是否显示"更多"按钮
    val isLastColorMoreButton: Boolean = true,
    // 最后一个笔宽位置是否显示"更多"按钮
    val isLastStrokeWidthMoreButton: Boolean = true
)
