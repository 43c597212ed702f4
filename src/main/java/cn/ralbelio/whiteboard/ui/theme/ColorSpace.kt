package cn.ralbelio.whiteboard.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用的公共配色
 */
object ColorSpace {
    // 图标默认着色
    val defaultIconColor = Color(0xFF424242)
    // 默认背景色（如图片浏览器的格子）
    val defaultBGColor = Color(0xFFF2F2F2)
    // 强调背景色（如浮动框的控制柄）
    val accentBGColor = Color(0xFF2196F3)
    // 可点击按钮的颜色
    val clickEnableColor = Color(0xFF2196F3)
    // 选中状态的颜色
    val selectedColor = Color(0xFFFF9800)
    // 次要操作按钮的颜色
    val secondaryActionColor = Color(0xFF607D8B)
    // 警示（删除等）按钮的颜色
    val alertColor = Color(0xFFE53935)
}
