package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * 文本编辑器状态数据类
 * 用于管理单个文本对象的完整状态
 */
data class TextEditorState(
    val id: String = UUID.randomUUID().toString(), // 唯一标识符
    val isNew: Boolean = false, // 新建且尚未提交
    val isVisible: Boolean = false,
    val text: String = "",
    val position: Offset = Offset.Zero,
    val color: Color = Color.Black,
    val fontSize: TextUnit = 24.sp, // TextUnit 是 value class
    val fontWeight: FontWeight = FontWeight.Normal,
    val fontStyle: FontStyle = FontStyle.Normal,
    val rotation: Float = 0f,
    val scale: Float = 1f,
    val isEditing: Boolean = false,
    val isCommitted: Boolean = false, // 已提交到可移动文本列表
    val isKeyboardFocused: Boolean = false,
    val width: Float = 220f, // 默认宽度
    val isPlaceholderText: Boolean = true, // 标记是否为占位符文本
    val previousPosition: Offset = Offset.Zero // 之前的位置
)
