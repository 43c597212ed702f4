/*
 * Describes one toolbar entry: its type, icon, category and look, plus a display name and
 * description given both as a string and as a resource id.
 */
package cn.ralbelio.whiteboard.ui.tools.data

import androidx.compose.ui.graphics.Color

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.theme.ColorSpace

data class Tool (
    val type: ToolType,
    val icon : ToolIcon,
    var resourceID: Int?,
    val category: ToolCategory,
    val isCircle: Boolean = false,
    val color: Color = Color(0x14000000),
    var tintColor: Color = ColorSpace.defaultIconColor,
    var free: Boolean = true,
    val name: String = "工具名称",
    val nameResId: Int = R.string.toast_image_edit_instructions,
    val contentDescription: String = "工具功能说明",
    val descriptionResId: Int = R.string.toast_image_edit_instructions
)
