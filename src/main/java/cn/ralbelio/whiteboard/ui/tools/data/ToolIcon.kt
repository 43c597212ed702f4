/*
 * Describes a tool icon as one of three sources: a plain color, an integer resource id, or a
 * vector image.
 */
package cn.ralbelio.whiteboard.ui.tools.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

sealed class ToolIcon {
    data class ColorResource(val color: Color) : ToolIcon()
    data class Resource(val resId: Int) : ToolIcon()
    data class Vector(val imageVector: ImageVector) : ToolIcon()
}
